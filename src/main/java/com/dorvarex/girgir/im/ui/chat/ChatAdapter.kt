package com.dorvarex.girgir.im.ui.chat

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.widget.paging.adapter.DifferData
import com.dorvarex.girgir.framework.widget.paging.simple.SimplePagingAdapter
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.MsgType
import tv.athena.core.sly.Sly

/**
 * The chat's messages, one row each: the sender's avatar and the message (its text, the tip's
 * text, or its kind), with the resend button on a failed one. [resend] resends messages held
 * for a chat card, [onShown] checks the free video voucher among the shown rows. A tap on a tip
 * with an action (the voucher tip's exchange) posts that action's event.
 */
class ChatAdapter(
    val viewModel: ChatBusinessViewModel?,
    val fragment: ChatFragment,
    val resend: (List<Msg>, Boolean) -> Unit,
    val onShown: () -> Unit
) : SimplePagingAdapter() {

    override fun getItemViewType(position: Int) = ((getData(position) as? MsgWithUser)?.msg?.msgType ?: MsgType.UNKNOWN).ordinal

    override fun getLayoutId(viewType: Int) = R.layout.im_item_chat_msg

    override fun bind(holder: Holder, item: DifferData) {
        val msg = (item as? MsgWithUser)?.msg ?: return
        val view = holder.itemView
        val header = msg.msgType == MsgType.EMPTYHEADER
        view.findViewById<ImageView>(R.id.portraitImageView).apply {
            visibility = if (header || msg.msgType == MsgType.SYSTEM_MSG) View.GONE else View.VISIBLE
            GlideUtilsKt.loadImage(this, item.user?.avatarUrl)
        }
        view.findViewById<TextView>(R.id.tv_msg_content).text = when (msg.msgType) {
            MsgType.TEXT -> msg.textInfo?.text
            MsgType.SYSTEM_MSG -> msg.systemMsgInfo?.text ?: msg.systemMsgInfo?.richTextContent
            MsgType.EMPTYHEADER -> ""
            else -> "[${msg.msgType.value}]"
        }
        view.findViewById<View>(R.id.tv_msg_content).setOnClickListener(msg.systemMsgInfo?.action?.let { event -> View.OnClickListener { Sly.滑(event) } })
        view.findViewById<View>(R.id.ll_resend_msg).visibility = if (msg.status == MsgStatus.FAIL) View.VISIBLE else View.GONE
        addChildClick(holder, view.findViewById(R.id.portraitImageView))
        addChildClick(holder, view.findViewById(R.id.contentFrameLayout))
        addChildClick(holder, view.findViewById(R.id.ll_resend_msg))
        if (msg.msgType == MsgType.SYSTEM_MSG) onShown()
    }
}
