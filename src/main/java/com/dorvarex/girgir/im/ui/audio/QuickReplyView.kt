package com.dorvarex.girgir.im.ui.audio

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.girgir.proto.nano.GirgirNotice

/** The topic (opening line) button: a tap goes to [setOnClickListener]'s first listener; a chosen topic to the second. */
class QuickReplyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var topicListener: ((Int, GirgirNotice.CustomizeImTopicV1) -> Unit)? = null

    fun setOnClickListener(click: (View) -> Unit, topic: (Int, GirgirNotice.CustomizeImTopicV1) -> Unit) {
        setOnClickListener(click)
        topicListener = topic
    }

    /** Topic [topic] was chosen in source [source]. */
    fun onTopic(source: Int, topic: GirgirNotice.CustomizeImTopicV1) = topicListener?.invoke(source, topic)
}
