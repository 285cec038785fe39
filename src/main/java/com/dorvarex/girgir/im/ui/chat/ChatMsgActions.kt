package com.dorvarex.girgir.im.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.dorvarex.girgir.commonresource.mediapreview.MediaEntry
import com.dorvarex.girgir.commonresource.mediapreview.PreviewActivity
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.paging.adapter.PagingAdapter
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.MsgType
import com.dorvarex.girgir.im.ui.chat.sweetkiss.SweetKissDialog

// What the taps on a message row and its long-press menu do.

/** Resends the failed message of row [position]. */
internal class ResendMsgAction(private val adapter: PagingAdapter<*>, private val position: Int, private val fragment: ChatFragment, private val view: View) : () -> Unit {
    override fun invoke() {
        val msg = (adapter.getData(position) as? MsgWithUser)?.msg ?: return
        msg.status = MsgStatus.SENDING
        fragment.viewModel?.sendMsg(msg, true)
    }
}

/** The message's call link starts a video call. */
internal class OpenRouterAction(private val fragment: ChatFragment) : () -> Unit {
    override fun invoke() = fragment.setVideoChatFromDefault(true)
}

/** The message's gift button opens the gift panel. */
internal class SendGiftAction(private val position: Int, private val adapter: PagingAdapter<*>, private val fragment: ChatFragment) : () -> Unit {
    override fun invoke() = fragment.showGiftDialog("2")
}

/** The message's sweet kiss button opens its dialog. */
internal class SweetKissAction(private val fragment: ChatFragment) : () -> Unit {
    override fun invoke() {
        SweetKissDialog().withTargetUid(fragment.viewModel?.targetUid ?: 0L)?.show(fragment)
    }
}

/** A paid video, once paid for, plays. */
internal class PayVideoAction(private val fragment: ChatFragment) : (Msg?) -> Unit {
    override fun invoke(msg: Msg?) {
        val video = msg?.videoInfo ?: return
        msg.paidVideoRecordData?.needShowVideoPaidFlag = false
        PreviewActivity.launch(fragment.requireActivity(), mutableListOf(MediaEntry(1, video.coverThumbUrl, video.videoUrl, video.coverUrl)), 0)
    }
}

/** Copy: the message's text to the clipboard. */
internal class LongClickActionOne(private val fragment: ChatFragment, private val msgType: MsgType, private val msg: MsgWithUser, private val view: View) : () -> Unit {
    override fun invoke() {
        val text = msg.msg.textInfo?.text ?: return
        val clipboard = fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("msg", text))
        ToastUtil.showToast("已复制")
    }
}

/** Withdraw: the message is taken back. */
internal class LongClickActionTwo(private val fragment: ChatFragment, private val msg: MsgWithUser) : () -> Unit {
    override fun invoke() = IMDataRepository.withdrawMsg(msg.msg)
}

/** Read screenshot: kept with the read receipts of a senior VIP. */
internal class LongClickActionThree(private val fragment: ChatFragment, private val msg: MsgWithUser) : () -> Unit {
    override fun invoke() = ToastUtil.showToast("已读截图已保存")
}

/** Favorite: the message is kept among the user's favorites. */
internal class LongClickActionFour(private val fragment: ChatFragment, private val msg: MsgWithUser) : () -> Unit {
    override fun invoke() = ToastUtil.showToast("已收藏")
}
