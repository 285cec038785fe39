package com.dorvarex.girgir.im.ui.chat

import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import account.AccountManager
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.widget.paging.adapter.DifferData
import com.dorvarex.girgir.framework.widget.paging.simple.SimplePagingAdapter
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.MsgType
import com.dorvarex.girgir.im.event.FlippedChatEvent
import com.dorvarex.girgir.im.util.span.RichTipText
import com.dorvarex.girgir.mediaservice.api.AudioPlayStateListener
import com.dorvarex.girgir.mediaservice.api.IMediaService
import com.dorvarex.girgir.repository.UserRepository
import service.ServiceLocator
import tv.athena.core.sly.Sly
import java.io.File

/**
 * The chat's messages, one row each, by type: a text its text, a photo the picture (a dynamic
 * picture its icon), a voice message its length (a tap plays it), a video its cover
 * ([R.id.iv_thumbnail]), a user card the user, a family invite the group ([R.id.cl_groupchat_root]),
 * a game its result, a tip its words (a richtext tip's `<text>` words, in their colour). The user's own messages stand on the right, the
 * other's on the left; a failed one shows the resend button. [resend] resends messages held for a
 * chat card, [onShown] checks the free video voucher among the shown rows. A tap on a tip with an
 * action (the voucher tip's exchange) posts that action's event; a flipped-chat invite shows its words (for its
 * receiver a button that opens), a tip with a flipped-chat action its button.
 */
class ChatAdapter(
    val viewModel: ChatBusinessViewModel?,
    val fragment: ChatFragment,
    val resend: (List<Msg>, Boolean) -> Unit,
    val onShown: () -> Unit
) : SimplePagingAdapter() {

    /** The voice message playing now. */
    private var playing: Msg? = null

    override fun getItemViewType(position: Int) = ((getData(position) as? MsgWithUser)?.msg?.msgType ?: MsgType.UNKNOWN).ordinal

    override fun getLayoutId(viewType: Int) = when (MsgType.values()[viewType]) {
        MsgType.SYSTEM_MSG -> R.layout.im_item_chat_tip
        MsgType.IMAGE, MsgType.DYNAMIC_IMG -> R.layout.im_item_chat_image
        MsgType.VIDEO -> R.layout.im_item_chat_video
        MsgType.FAMILY_INVITE, MsgType.USERCARD -> R.layout.im_item_chat_family
        else -> R.layout.im_item_chat_msg
    }

    override fun bind(holder: Holder, item: DifferData) {
        val msg = (item as? MsgWithUser)?.msg ?: return
        val view = holder.itemView
        val context = view.context
        val own = msg.senderUid == AccountManager.getUid()
        side(view, own)
        // The sender's couples privileges, the bubble and the avatar frame: the other's the view model hands on the user,
        // one's own the user service keeps (UserRepository: the bubble as the name, the frame as the icon).
        val privilegeBubble = if (own) UserRepository.getPrivilegeName(msg.senderUid) else item.user?.privilegeBubble
        val privilegeAvatar = if (own) UserRepository.getPrivilegeIcon(msg.senderUid) else item.user?.privilegeAvatar
        val bubble = context.getColor(if (!privilegeBubble.isNullOrEmpty()) R.color.im_bubble_couples else if (own) R.color.im_bubble_own else R.color.im_bubble_other)
        view.findViewById<ImageView>(R.id.portraitImageView)?.apply {
            visibility = if (msg.msgType == MsgType.EMPTYHEADER || msg.msgType == MsgType.USERCARD) View.GONE else View.VISIBLE
            val frame = !privilegeAvatar.isNullOrEmpty()
            setBackgroundColor(context.getColor(if (frame) R.color.im_avatar_frame_couples else R.color.im_avatar_none))
            (if (frame) (3 * resources.displayMetrics.density).toInt() else 0).let { setPadding(it, it, it, it) }
            GlideUtilsKt.loadImage(this, item.user?.avatarUrl)
        }
        val content: TextView? = view.findViewById(R.id.tv_msg_content)
        content?.text = when (msg.msgType) {
            MsgType.TEXT -> msg.textInfo?.text
            MsgType.SYSTEM_MSG -> msg.systemMsgInfo?.text ?: RichTipText.words(msg.systemMsgInfo?.richTextContent.orEmpty())
            MsgType.AUDIO -> context.getString(if (playing === msg) R.string.im_msg_audio_playing else R.string.im_msg_audio, msg.audioInfo.duration)
            MsgType.GAME -> msg.imGameData.let {
                if (it.gameType == 1) context.getString(R.string.im_msg_game_dice, it.result)
                else context.getString(R.string.im_msg_game_rps, context.resources.getStringArray(R.array.im_msg_game_rps_results).getOrElse(it.result) { "" })
            }
            MsgType.FAMILY_INVITE -> context.getString(R.string.im_msg_family_invite, msg.groupChatMsgInfo?.groupId ?: 0L)
            MsgType.FLIPPED_INVITE -> msg.flippedInviteInfo?.content
            MsgType.USERCARD -> item.user?.nickname
            MsgType.EMPTYHEADER -> ""
            else -> null
        }
        if (msg.msgType != MsgType.SYSTEM_MSG && msg.msgType != MsgType.EMPTYHEADER) {
            (view.findViewById<View>(R.id.cl_groupchat_root) ?: content)?.setBackgroundColor(bubble)
        }
        content?.tag = msg
        content?.setOnClickListener(when {
            msg.msgType == MsgType.AUDIO -> View.OnClickListener { play(msg, content) }
            else -> msg.systemMsgInfo?.action?.let { event -> View.OnClickListener { Sly.滑(event) } }
        })
        (msg.imageInfo?.let { image -> image.url.ifEmpty { Uri.fromFile(File(image.path)).toString() } } ?: msg.dynamicImgInfo?.icon)?.let {
            GlideUtilsKt.loadImage(view.findViewById(R.id.iv_image), it)
        }
        view.findViewById<ImageView>(R.id.iv_thumbnail)?.let { GlideUtilsKt.loadImage(it, msg.videoInfo?.coverUrl) }
        if (msg.msgType == MsgType.USERCARD) GlideUtilsKt.loadImage(view.findViewById(R.id.iv_card_image), item.user?.avatarUrl)
        view.findViewById<TextView>(R.id.tv_user_callback_btn)?.apply {
            val callback = msg.imUserCallbackInfo?.takeIf { it.userCallbackState == 1 }
            visibility = if (callback != null) View.VISIBLE else View.GONE
            text = callback?.replyContent?.ifEmpty { null } ?: context.getString(R.string.im_msg_user_callback)
        }
        // The gift tip ("送TA一份礼物…", after a refused text) opens the gift panel.
        view.findViewById<View>(R.id.tvTips)?.visibility =
            if (msg.systemMsgInfo?.text == context.getString(R.string.im_stranger_messages_limit_sendgift_3)) View.VISIBLE else View.GONE
        // A flipped-chat invite's receiver opens it; a tip with a flipped-chat action invites (false) or opens (true).
        view.findViewById<TextView>(R.id.tv_flipped_chat_btn)?.apply {
            val open = if (msg.msgType == MsgType.FLIPPED_INVITE) true.takeIf { !own }
            else FLIPPED_CHAT_ACTIONS.entries.firstOrNull { msg.systemMsgInfo?.richTextContent.orEmpty().contains("\"${it.key}\"") }?.value
            visibility = if (open != null) View.VISIBLE else View.GONE
            text = context.getString(if (open == true) R.string.im_flipped_chat_open else R.string.im_flipped_chat_invite)
            setOnClickListener { Sly.滑(FlippedChatEvent(open == true)) }
        }
        view.findViewById<View>(R.id.ll_resend_msg)?.visibility = if (msg.status == MsgStatus.FAIL) View.VISIBLE else View.GONE
        for (id in listOf(R.id.portraitImageView, R.id.contentFrameLayout, R.id.ll_resend_msg, R.id.iv_thumbnail, R.id.tv_user_callback_btn, R.id.tvTips)) {
            addChildClick(holder, view.findViewById(id))
        }
        if (msg.msgType == MsgType.FAMILY_INVITE) addChildClick(holder, view.findViewById(R.id.cl_groupchat_root))
        if (msg.msgType == MsgType.SYSTEM_MSG) onShown()
    }

    /** The richtext tips' flipped-chat actions (ImTipMessages'): invite (false) or open (true). */
    private val FLIPPED_CHAT_ACTIONS = mapOf("RichEvent://inviteFlippedChatTip/" to false, "RichEvent://inviteFlippedChat/" to false, "RichEvent://flippedChat/" to true)

    /** Puts [row] on its side: an own message's avatar on the right and its bubble at the end, the other's on the left. */
    private fun side(row: View, own: Boolean) {
        val line = row as? LinearLayout ?: return
        if (line.orientation != LinearLayout.HORIZONTAL) return
        if ((line.getChildAt(0).id == R.id.portraitImageView) == own) {
            (line.childCount - 1 downTo 0).map(line::getChildAt).also { line.removeAllViews() }.forEach(line::addView)
        }
        val bubble = line.findViewById<FrameLayout>(R.id.contentFrameLayout).getChildAt(0)
        bubble.layoutParams = (bubble.layoutParams as FrameLayout.LayoutParams).apply { gravity = if (own) Gravity.END else Gravity.START }
    }

    /** Plays the voice message [msg] through the media service, or stops it when it plays; [text] shows the time left. */
    private fun play(msg: Msg, text: TextView) {
        val media = ServiceLocator.getService(IMediaService::class.java) ?: return
        val owner = fragment.viewLifecycleOwner
        if (playing === msg) {
            media.stopAudioPlay(owner)
            return
        }
        playing = msg
        msg.audioInfo.isRead = true
        media.playAudio(msg.audioInfo.path, owner, object : AudioPlayStateListener {
            override fun prepared() = show(msg.audioInfo.duration)

            override fun onPlayTick(localTime: Int, duration: Int) = show(msg.audioInfo.duration - localTime)

            override fun onComplete() = onCancel()

            override fun onCancel() {
                if (playing === msg) playing = null
                show(msg.audioInfo.duration)
            }

            override fun onError() = onCancel()

            private fun show(seconds: Int) {
                if (text.tag !== msg) return
                text.text = text.context.getString(if (playing === msg) R.string.im_msg_audio_playing else R.string.im_msg_audio, seconds.coerceAtLeast(0))
            }
        })
    }
}
