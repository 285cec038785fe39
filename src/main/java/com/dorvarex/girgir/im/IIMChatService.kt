/*
 * Declares the private chat service the app looks up: opening chats, sending text, heart-beat and
 * gift-invite messages, caching intimacy, and showing cards and dialogs. Some members have working
 * defaults built on the abstract ones, such as sendGiftInvite on sendMessage. Others are built on
 * other classes, such as the unlock dialog and the topic page. The unread counts, the confession
 * bar hooks, the gift map, and the visitor and family data default to null, freshly made empty
 * objects or no-ops.
 */
package com.dorvarex.girgir.im

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.commonresource.widget.ConfessionGiftScrollBar
import com.dorvarex.girgir.home.api.ConfessionGiftDataFilter
import com.lorranex.turnover.gift.bean.GiftInfo
import com.yy.spf.proto.nano.SpfImcustom
import kotlinx.coroutines.launch
import log.Logger
import tv.athena.util.AppRuntime
import com.girgir.proto.nano.GirgirUser
import family.FamilySessionInfo

/**
 * 私聊服务
 */
interface IIMChatService {

    /** 初始化 */
    fun init()

    /** 初始化群聊 */
    fun initGroupChat()

    /** 打开与 uid 的私聊，返回是否打开 */
    fun toChat(context: Context, uid: Long, from: ChatFrom): Boolean

    /** 给 uid 发一条文字消息，callback 得到是否发出 */
    fun sendMessage(uid: Long, msg: String, callback: IDataCallback<Boolean>)

    /** 记下与 uid 的亲密度 */
    fun updateUserIntimacyCache(uid: Long, value: Long)

    /** 礼物邀约：请 uid 送 [gift]（礼物及个数），作为一条文字消息发出 */
    fun sendGiftInvite(uid: Long, gift: SpfImcustom.GiftInfo) =
        sendMessage(uid, AppRuntime.getAppContext().getString(R.string.im_gift_invite, gift.giftNum), object : IDataCallback<Boolean> {
            // Both outcomes are only logged, so whoever calls sendGiftInvite gets no result back.
            override fun onDataLoaded(data: Boolean) = Logger.info("IIMChatService", "gift invite to $uid sent")

            override fun onDataNotAvailable(error: Int, msg: String) = Logger.info("IIMChatService", "gift invite to $uid: $error $msg")
        })

    /** 记下的与 uid 的亲密度，没有时为 null */
    fun getUserIntimacy(uid: Long): Long?

    /** 今天已发过“喜欢”的 uid */
    fun getAlreadyHeartBeatIds(): SafeLiveData<ArrayList<Long>>

    /** 给 uid 发“喜欢”消息，返回是否发出；发出后 [onSent] 在主线程回调 */
    fun sendHeartBeatMsg(uid: Long, fromProfile: Boolean, onSent: () -> Unit): Boolean

    /** 正在私聊的 uid（没有为 0） */
    fun getCurrentChatUid(): Long

    /** 解锁对方视频的提示：确认后付费解锁，解锁成功 [callback](true)；取消或解锁失败（余额不足等）[callback](false) */
    fun showUnlockVideoChatDialog(context: Context, targetUid: Long, businessType: Int, message: String, callback: (Boolean) -> Unit) {
        // If the context is not a FragmentActivity, no dialog shows and the callback is never
        // called, so callers must not wait on it.
        val activity = context as? androidx.fragment.app.FragmentActivity ?: return
        com.dorvarex.girgir.commonresource.dialog.CommonDialog.Builder().content(message)
            .confirmListener(object : com.dorvarex.girgir.commonresource.dialog.CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() {
                    // Confirm launches the unlock on a new main-thread scope that is not tied to
                    // the dialog, so the callback can come after the dialog is gone. A failure
                    // shows its error message as a toast first.
                    kotlinx.coroutines.MainScope().launch {
                        val ko = com.duowan.voice.videochat.link.LinkRepository.unlock(targetUid)
                        if (ko is tv.athena.livesdk.Ko.Failure) com.dorvarex.girgir.framework.util.ToastUtil.showToast(ko.errorMessage)
                        // Only Ko.Success counts as unlocked; Failure or any other result passes
                        // false.
                        callback(ko is tv.athena.livesdk.Ko.Success)
                    }
                }
            })
            .cancelListener(object : com.dorvarex.girgir.commonresource.dialog.CommonDialog.Builder.OnCancelListener {
                // Cancelling answers false at once, without making a request.
                override fun onCancel() = callback(false)
            }).build().show(activity)
    }

    /** 记下正在私聊的 uid */
    fun addCurrentChatUid(uid: Long)

    /** 弹出 uid 的名片：解锁后显示情感状态与微信，否则显示解锁所需亲密度 */
    fun showUserProfileCardDialog(uid: Long, activity: Activity, emotion: String, wechat: String, intimacy: Long,
                                  nickName: String, explanation: String, totalIntimacy: Long, unlock: Boolean)

    /** 打开守护榜 */
    fun gotoGuardListPage(activity: Activity)

    /** 打开话题（快捷回复）管理页：用户自己的话题，置顶、添加、编辑、删除（[tab]、[from] 为入口） */
    fun startTopicActivity(context: Context, tab: Int, from: Int) = context.startActivity(
        android.content.Intent(context, com.dorvarex.girgir.framework.base.ui.EmptyActivity::class.java)
            .putExtra("fragmentClass", com.dorvarex.girgir.im.ui.chat.keyboard.topic.quick.TopicQuickReplyFragment::class.java.name))

    /** 全部会话的未读消息数 */
    val unreadAllCount: LiveData<Int>?
        get() = null

    /** 有未读消息的会话数 */
    val unreadSessionCount: LiveData<Int>?
        get() = null

    /** 告白礼物条 [bar] 显示告白礼物，[filter] 决定哪些不显示 */
    fun setConfessionGiftDataSource(bar: ConfessionGiftScrollBar) {}

    /**
     * No-op by default, so the filter is dropped unless the implementation overrides this.
     */
    fun setConfessionDataFilter(filter: ConfessionGiftDataFilter) {}

    /** 告白礼物条该不该显示，在 [owner] 活着时交给 [observer] */
    fun addNoticeBarObserver(owner: LifecycleOwner, observer: (Boolean) -> Unit) {}

    /** 私聊里用到的礼物（按礼物 id），取过礼物后才有 */
    val imCacheGiftListMap: MutableMap<Int, GiftInfo>
        get() = HashMap()

    /** 最近访客里还没看过的（取到前是 null） */
    val visitorLiveData: LiveData<GirgirUser.GetRecentVisitorsTipsResp?>
        get() = androidx.lifecycle.MutableLiveData()

    /** 用户的家族群聊 */
    val familySessionLiveData: LiveData<FamilySessionInfo>
        get() = androidx.lifecycle.MutableLiveData()

    /** 看过了最近访客 */
    fun clearRecentVisitors() {}

    /** 守护榜：守护我的（GUARDME）、我守护的（MEGUARD） */
    enum class GuardRank(val value: Int) { GUARDME(1), MEGUARD(2) }
}
