/*
 * Forwards a picked topic and its index unchanged to the fragment's pasteTopic.
 */
package com.dorvarex.girgir.im.ui.chat

import com.girgir.proto.nano.GirgirNotice

internal class ChatFragmentTopicAction(
    private val fragment: ChatFragment
) : (Int, GirgirNotice.CustomizeImTopicV1) -> Unit {

    override fun invoke(index: Int, topic: GirgirNotice.CustomizeImTopicV1) {
        fragment.pasteTopic(index, topic)
    }
}
