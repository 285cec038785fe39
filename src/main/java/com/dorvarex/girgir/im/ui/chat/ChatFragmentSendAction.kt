/*
 * Wraps the given text in a message to the chat target and sends it through the view model.
 */
package com.dorvarex.girgir.im.ui.chat

import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.TextInfo

internal class ChatFragmentSendAction(
    private val fragment: ChatFragment,
    private val text: String,
) : () -> Unit {

    override fun invoke() {
        // With no view model the message is built for uid 0 and never sent.
        Msg(fragment.getViewModel()?.targetUid ?: 0).apply {
            this.textInfo = TextInfo(text)
        }.also { msg ->
            fragment.getViewModel()?.sendMsg(msg, true)
        }
    }
}
