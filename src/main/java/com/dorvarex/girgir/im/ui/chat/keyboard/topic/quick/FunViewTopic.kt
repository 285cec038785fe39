/*
 * initView hosts a vertical RecyclerView over one shared TopicAdapter. updateData sets the mode
 * and wraps each server model before replacing the rows. Each row switches its controls by mode
 * and its media section by topic type, and registers child click ids for the owner's item-child
 * listener.
 */
package com.dorvarex.girgir.im.ui.chat.keyboard.topic.quick

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.bean.ImQuickReplyMultiData
import com.dorvarex.girgir.im.util.TopicUtil
import com.girgir.proto.nano.FindYouYrpcNotice

/**
 * The list of the user's topics: in the chat's panel each row has a send button (labelled by the
 * direct-send mode), on the manage page a pin and an edit button; a voice, picture or video topic
 * shows its player, picture or video.
 */
class FunViewTopic @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val adapter = TopicAdapter()

    /**
     * The frame is cleared first, so calling this again does not stack a second list; until it
     * runs, the adapter is not attached to any view.
     */
    fun initView() {
        removeAllViews()
        addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@FunViewTopic.adapter
        })
    }

    fun updateData(inDialog: Boolean, topics: List<FindYouYrpcNotice.ImTopicWrapperModel>) {
        // Set before the new rows so that their binding already uses the new mode.
        adapter.inDialog = inDialog
        adapter.setNewData(topics.map(::ImQuickReplyMultiData))
    }

    fun currentSize() = adapter.data.size

    class TopicAdapter : BaseQuickAdapter<ImQuickReplyMultiData, BaseViewHolder>(R.layout.im_item_quick_reply_topic) {
        var inDialog = false
        /**
         * Read once when the adapter is created; updateDirectSend changes it, but rows already
         * bound keep their label until they are bound again.
         */
        private var directSend = TopicUtil.isDirectSend()

        fun updateDirectSend(direct: Boolean) {
            directSend = direct
        }

        override fun convert(helper: BaseViewHolder, item: ImQuickReplyMultiData) {
            val topic = item.getData()
            // An empty text falls back to the topic's name.
            helper.setText(R.id.qr_item_content, topic.textTopic.ifEmpty { topic.topicName })
            helper.setText(R.id.tv_topic_send, helper.itemView.context.getString(if (directSend) R.string.login_send else R.string.login_copy))
            // A topic with no audio part shows "0s".
            helper.setText(R.id.tv_audio_duration, "${topic.audioTopic?.audioDuration ?: 0}s")
            // Enabled on each bind, so a row reused from another topic starts enabled.
            helper.getView<View>(R.id.tv_topic_send).apply { isEnabled = true; visibility = if (inDialog) View.VISIBLE else View.GONE }
            helper.getView<View>(R.id.iv_top).visibility = if (inDialog) View.GONE else View.VISIBLE
            helper.getView<View>(R.id.iv_edit).visibility = if (inDialog) View.GONE else View.VISIBLE
            // Types 2, 3 and 4 each show one media section; type 1 shows none.
            helper.getView<View>(R.id.ll_record_audio).visibility = if (topic.topicType == 2) View.VISIBLE else View.GONE
            helper.getView<View>(R.id.cv_pic).visibility = if (topic.topicType == 3) View.VISIBLE else View.GONE
            helper.getView<View>(R.id.fl_video).visibility = if (topic.topicType == 4) View.VISIBLE else View.GONE
            // Only these ids are registered, so taps elsewhere in a row reach no child listener.
            listOf(R.id.tv_topic_send, R.id.iv_top, R.id.iv_edit, R.id.qr_item_content, R.id.ll_record_audio, R.id.fl_video, R.id.cv_pic)
                .forEach { helper.addOnClickListener(it) }
        }
    }
}
