package com.dorvarex.girgir.im.ui.chat.keyboard.topic.bean

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.girgir.proto.nano.FindYouYrpcNotice

/** A row of the quick-reply list: one of the user's topics; its row type is the topic's type (1 text, 2 audio, 3 picture, 4 video). */
class ImQuickReplyMultiData(private val topic: FindYouYrpcNotice.ImTopicWrapperModel) : MultiItemEntity {
    fun getData() = topic

    override fun getItemType() = topic.topicType
}
