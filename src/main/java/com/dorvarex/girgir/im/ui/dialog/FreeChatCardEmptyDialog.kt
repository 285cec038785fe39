/*
 * Keeps the content and button text in the arguments built by newInstance, so they live in the
 * fragment's arguments. The actions and the dismiss listener are plain fields that the caller sets
 * after creating the dialog.
 */
package com.dorvarex.girgir.im.ui.dialog

import android.content.DialogInterface
import androidx.core.os.bundleOf

/** No chat card: its text and a button to get one ([onResend] once it is had; [onNoCardToast] otherwise). */
class FreeChatCardEmptyDialog : TextDialog() {
    private var resend: (() -> Unit)? = null
    private var noCard: (() -> Unit)? = null
    var onDismissListener: DialogInterface.OnDismissListener? = null

    fun onResend(block: () -> Unit) {
        resend = block
    }

    fun onNoCardToast(block: () -> Unit) {
        noCard = block
    }

    /**
     * Missing content shows as empty text rather than "null".
     */
    override fun text() = arguments?.getString("content").orEmpty()

    override val button get() = arguments?.getString("button")

    override fun onButton() {
        noCard?.invoke()
    }

    /**
     * The caller's listener runs after the base dismissal handling, and only if one was set.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }

    companion object {
        fun newInstance(from: String, content: String, button: String) = FreeChatCardEmptyDialog().apply {
            arguments = bundleOf("from" to from, "content" to content, "button" to button)
        }
    }
}
