/*
 * Sends a recorded voice clip, given by its path and length, as an audio message to the chat
 * target, then refreshes the fragment.
 */
package com.dorvarex.girgir.im.ui.chat

import com.dorvarex.girgir.im.data.entity.AudioInfo
import com.dorvarex.girgir.im.data.entity.Msg

internal class ChatFragmentRecordAction(
    private val fragment: ChatFragment,
    private val path: String,
    private val length: Int
) : () -> Unit {
    override fun invoke() {

        // With no view model the message gets uid 0 and is never sent, but the refresh below still
        // runs.
        Msg(fragment.getViewModel()?.targetUid ?: 0).apply {
            audioInfo = AudioInfo(path, length.toInt(), true)
        }.also { msg ->
            fragment.getViewModel()?.sendMsg(msg, true)
        }

        fragment.refreshWithUid()
    }
}
