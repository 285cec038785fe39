/*
 * Video-chat choice: passes true to the fragment's setVideoChatFromDefault.
 */
package com.dorvarex.girgir.im.ui.chat

internal class ChatFragmentVideoChatAction(private val fragment: ChatFragment) : () -> Unit {
    override fun invoke() {
        fragment.setVideoChatFromDefault(true)
    }
}
