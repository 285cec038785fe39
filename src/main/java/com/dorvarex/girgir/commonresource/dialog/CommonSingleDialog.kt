/*
 * Shows a one-button dialog built from layout_common_dialog, with its cancel button hidden. The
 * setters only store values, and onCreateView reads them when the view is built, so they must be
 * called before the dialog is shown. Confirm runs onConfirm, and a system cancel runs onClose.
 */
package com.dorvarex.girgir.commonresource.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvarex.girgir.commonresource.R
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.framework.widget.onClick

/** A dialog with a content text and one confirm button; closing it any other way runs onClose. */
class CommonSingleDialog : BaseDialog() {
    private var content = ""
    private var confirmText = ""
    private var onConfirm: (() -> Unit)? = null
    private var onClose: (() -> Unit)? = null

    fun setContent(content: String) { this.content = content }

    fun setConfirmText(text: String) { confirmText = text }

    fun setOnConfirm(action: () -> Unit) { onConfirm = action }

    fun setOnClose(action: () -> Unit) { onClose = action }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_common_dialog, container, false).apply {
            findViewById<TextView>(R.id.tv_content).text = content
            findViewById<View>(R.id.tv_cancel).visibility = View.GONE
            findViewById<TextView>(R.id.tv_confirm).apply {
                text = confirmText
                // The tap runs onConfirm only; onClose is not run for it.
                onClick { onConfirm?.invoke() }
            }
        }

    /**
     * The system calls this for a cancel such as back or a touch outside, not for a dismiss() from
     * code, so a confirm tap does not run onClose.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onClose?.invoke()
    }
}
