/*
 * Uses the common dialog layout with its cancel button relabelled as chat and its confirm button
 * as sending the guard gift. Data and listeners must be set before the view is created, because
 * onCreateView reads them once.
 */
package com.dorvarex.girgir.profile.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvarex.girgir.commonresource.R
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.profile.widget.GuardViewData

/** A user's guard: what keeps it, with sending the guard gift (a guard action) and a chat. */
class GuardInfoDialog : BaseDialog() {
    private var data: GuardViewData? = null
    private var onGuard: (() -> Unit)? = null
    private var onSendGift: (() -> Unit)? = null
    private var onChat: (() -> Unit)? = null

    fun setGuardData(data: GuardViewData) { this.data = data }

    fun setOnGuardListener(listener: () -> Unit) { onGuard = listener }

    fun setOnSendGiftListener(listener: () -> Unit) { onSendGift = listener }

    fun setOnChatListener(listener: () -> Unit) { onChat = listener }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_common_dialog, container, false).apply {
            // Without data both numbers show as 0.
            findViewById<TextView>(R.id.tv_content).text = getString(R.string.guard_info_content, data?.num ?: 0, data?.price ?: 0)
            findViewById<TextView>(R.id.tv_cancel).apply {
                setText(R.string.guard_info_chat)
                // The dialog closes before the listener runs.
                onClick { dismiss(); onChat?.invoke() }
            }
            findViewById<TextView>(R.id.tv_confirm).apply {
                setText(R.string.guard_info_send_gift)
                // One tap runs the send-gift listener, then the guard listener; either may be
                // unset.
                onClick { dismiss(); onSendGift?.invoke(); onGuard?.invoke() }
            }
        }
}
