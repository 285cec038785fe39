/*
 * Builds one ViewPager page per topic in code: a text view, plus a play button and a seconds label
 * when the topic has audio. setData replaces the list and refreshes the pager. The play button
 * hands the topic and both of its views to the listener set by setOnVoiceClickListener, so the
 * caller can animate or relabel them.
 */
package com.dorvarex.girgir.im.ui.chat.keyboard.topic.hello

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.PagerAdapter
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.dialog.TemplatePreviewSendDialog
import com.girgir.proto.nano.GirgirNotice.CustomizeImTopicV1

/** The pages of the topic preview: a topic's text, and its voice with a play button. */
class TopicPreviewAdapter(private val owner: LifecycleOwner) : PagerAdapter() {
    /**
     * The pager's own copy of the list; getCount and instantiateItem index into it, so it should
     * change only through setData.
     */
    private val topics = ArrayList<CustomizeImTopicV1>()
    private var voiceClick: ((CustomizeImTopicV1, ImageView, TextView) -> Unit)? = null
    private var state: TemplatePreviewSendDialog.PreviewState? = null

    fun setData(list: List<CustomizeImTopicV1>) {
        topics.clear()
        topics.addAll(list)
        notifyDataSetChanged()
    }

    fun setOnVoiceClickListener(listener: (CustomizeImTopicV1, ImageView, TextView) -> Unit) {
        voiceClick = listener
    }

    fun setPreviewState(state: TemplatePreviewSendDialog.PreviewState) {
        this.state = state
    }

    override fun getCount() = topics.size

    /**
     * instantiateItem returns the page view itself as the key, so an identity check pairs a page
     * with its item.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val topic = topics[position]
        val page = LinearLayout(container.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = topic.textTopic })
            if (topic.audioTopic.isNotEmpty()) {
                // Shows the duration in whole seconds, so an audioDuration of 12 gives "12s".
                val time = TextView(context).apply { text = String.format("%ds", topic.audioDuration) }
                val play = ImageView(context).apply { setImageResource(R.drawable.im_custom_topic_voice_playing_anim) }
                // The listener is read at click time, so one set after the page was built still
                // gets the tap; with none set, the tap does nothing.
                play.setOnClickListener { voiceClick?.invoke(topic, play, time) }
                addView(play)
                addView(time)
            }
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
}
