/*
 * Shows a confirmation for a call-back message. newInstance packs uid, content, diamond, gold and
 * source into the arguments, text() shows only the content, and the send button runs the callback
 * before TextDialog hides the dialog.
 */
package com.dorvarex.girgir.im.ui.dialog

import androidx.core.os.bundleOf

/** Asks before sending a call-back message that costs [diamond] diamonds / [gold] gold. */
class SendUserCallbackMsgDialog : TextDialog() {
    /**
     * Stays null until setSendCallback, so a tap before then only closes the dialog.
     */
    private var send: (() -> Unit)? = null

    fun setSendCallback(block: () -> Unit) {
        send = block
    }

    override fun text() = arguments?.getString("content").orEmpty()

    override val button = "发送"

    override fun onButton() {
        send?.invoke()
    }

    companion object {
        fun newInstance(uid: Long, content: String, diamond: Long, gold: Long, source: String?) = SendUserCallbackMsgDialog().apply {
            arguments = bundleOf("uid" to uid, "content" to content, "diamond" to diamond, "gold" to gold, "source" to source)
        }
    }
}
