package com.dorvarex.girgir.im.ui.chat.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.ChatRepository

/**
 * The row above the input bar (its children come from the layout): the quick replies (the
 * user's own topics, a tap sends one), the topic button, the next-unread button.
 */
class KeyBoardOutFunctionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val replies = ArrayList<String>()
    private var onReply: ((String) -> Unit)? = null

    private val quickReplyList get() = findViewById<RecyclerView>(R.id.rv_quick_reply)

    fun visibleRvQuickReply(visible: Boolean) {
        quickReplyList?.visibility = if (visible && replies.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /** The topic button shows while the user has topics. */
    fun visibleQuickReplyIcon() {
        findViewById<View>(R.id.iv_model)?.visibility = if (replies.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Fills the quick replies from the user's topics; a tap hands the reply to [onReply]. */
    fun updateQuickReplyData(onReply: (String) -> Unit) {
        this.onReply = onReply
        replies.clear()
        ChatRepository.topicList.value?.mapNotNullTo(replies) { it.textTopic.takeIf(String::isNotEmpty) }
        quickReplyList?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(24, 12, 24, 12) }) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val reply = replies[position]
                    (holder.itemView as TextView).text = reply
                    holder.itemView.setOnClickListener { this@KeyBoardOutFunctionView.onReply?.invoke(reply) }
                }

                override fun getItemCount() = replies.size
            }
        }
        visibleRvQuickReply(true)
    }
}
