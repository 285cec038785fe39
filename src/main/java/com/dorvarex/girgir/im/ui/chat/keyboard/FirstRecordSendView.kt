package com.dorvarex.girgir.im.ui.chat.keyboard

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.girgir.proto.nano.GirgirNotice

/** The panel over the input for the first message (a recording or a topic). */
class FirstRecordSendView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var topicCallback: ((List<GirgirNotice.CustomizeImTopicV1>, Int) -> Unit)? = null

    fun setTopicCallback(callback: (List<GirgirNotice.CustomizeImTopicV1>, Int) -> Unit) {
        topicCallback = callback
    }

    /** The topic list [topics] of type [type] was chosen. */
    fun onTopics(topics: List<GirgirNotice.CustomizeImTopicV1>, type: Int) = topicCallback?.invoke(topics, type)
}
