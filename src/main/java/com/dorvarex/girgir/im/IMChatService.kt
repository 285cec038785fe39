package com.dorvarex.girgir.im

import android.app.Activity
import android.content.Context
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.flow.map
import account.AccountManager
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.util.FreeSpaceMonitor
import com.dorvarex.girgir.commonresource.util.ResourceStrings
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.ui.session.getRecentVisitors
import com.dorvarex.girgir.im.ui.session.recentVisitors
import com.dorvarex.girgir.im.event.IMOpenStatusEvent
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.TextInfo
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import com.lorranex.turnover.gift.bean.GiftInfo
import com.syroren.im.Error
import com.syroren.im.HMR
import com.norvino.voicegroup.VoiceGroupLogin
import com.norvino.voicegroup.VoiceGroupManager
import event.LoginSuccessEvent
import event.LogoutEvent
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly

/**
 * 私聊服务：启动时接上 IM（Hummer），登录后打开、登出后关闭；打开私聊页。
 */
class IMChatService : IIMChatService {

    override val imCacheGiftListMap = HashMap<Int, GiftInfo>()

    override val unreadAllCount by lazy { IMDataRepository.getUnreadCountFlow().map { it.sum() }.asLiveData() }

    override val unreadSessionCount by lazy { IMDataRepository.getUnreadCountFlow().map { it.count { n -> n > 0 } }.asLiveData() }

    override val visitorLiveData get() = ChatRepository.recentVisitors

    /** 家族群聊随语音群组接入：群聊通道打开时的家族群会话 */
    override val familySessionLiveData get() = GroupChatConfigureService.familySession

    /** 看过最近访客：服务端清掉未看的访客 */
    override fun clearRecentVisitors() {
        GirGirRpcService.request<GirgirUser.ClearRecentVisitorsTipsResp>(RpcRequest().apply {
            serverName = "girgirUser"
            functionName = "clearRecentVisitorsTips"
            reqParam = GirgirUser.ClearRecentVisitorsTipsReq()
        }, GirgirUser.ClearRecentVisitorsTipsResp::class.java, {}, { code, msg -> Logger.info(TAG, "clearRecentVisitorsTips $code $msg") },
            { Logger.info(TAG, "clearRecentVisitorsTips ${it.message}") })
    }

    /** 与各 uid 的亲密度 */
    val intimacyCache = HashMap<Long, Long>()

    override fun init() {
        HMR.init(ServiceLocator.get(com.irpcservice.IRPCService::class.java)!!)
        IMDataRepository.remote
        Sly.滑.卵(this)
        if (AccountManager.isLogin()) open(AccountManager.getUid())
    }

    /** 群聊随语音群组一起接入 */
    override fun initGroupChat() {
        Logger.info(TAG, "initGroupChat")
        val context = tv.athena.util.AppRuntime.getAppContext()
        VoiceGroupManager.init(context, 0L, 1, ServiceLocator.get(com.irpcservice.IRPCService::class.java)!!, null, true, context.packageName)
        Sly.滑.卵(VoiceGroupLogin)
        if (AccountManager.isLogin()) VoiceGroupManager.onAppLogin(AccountManager.getUid(), "", AccountManager.getAccount().ticket)
    }

    override fun toChat(context: Context, uid: Long, from: ChatFrom): Boolean {
        ChatActivity.navigate(context, uid, from)
        return true
    }

    override fun sendMessage(uid: Long, msg: String, callback: IDataCallback<Boolean>) {
        IMDataRepository.sendMsg(Msg(uid).apply { textInfo = TextInfo(msg) },
            sucessCallback = { callback.onDataLoaded(true) },
            failCallback = { error, _ -> callback.onDataNotAvailable(error.code, error.desc ?: "") })
    }

    override fun updateUserIntimacyCache(uid: Long, value: Long) {
        intimacyCache[uid] = value
    }

    override fun getUserIntimacy(uid: Long) = intimacyCache[uid] ?: ChatRepository.userIntimacyCache["${AccountManager.getMyUid()}-$uid"]

    private val heartBeatIds = SafeLiveData(ArrayList<Long>())
    private var currentChatUid = 0L

    override fun getAlreadyHeartBeatIds() = heartBeatIds

    override fun sendHeartBeatMsg(uid: Long, fromProfile: Boolean, onSent: () -> Unit): Boolean {
        if (heartBeatIds.value?.contains(uid) == true) return false
        IMDataRepository.sendMsg(Msg(uid).apply { textInfo = TextInfo(ResourceStrings.getString(R.string.im_heart_beat_msg)) },
            sucessCallback = {
                heartBeatIds.safeSetValue(ArrayList(heartBeatIds.value.orEmpty() + uid))
                onSent()
            },
            failCallback = { error, _ -> Logger.info(TAG, "heart beat to $uid failed $error") })
        return true
    }

    override fun getCurrentChatUid() = currentChatUid

    override fun addCurrentChatUid(uid: Long) {
        currentChatUid = uid
        IMDataRepository.clearUnread(uid)
    }

    override fun showUserProfileCardDialog(uid: Long, activity: Activity, emotion: String, wechat: String, intimacy: Long,
                                           nickName: String, explanation: String, totalIntimacy: Long, unlock: Boolean) {
        val content = if (unlock) activity.getString(R.string.im_profile_card_unlocked, emotion, wechat)
        else activity.getString(R.string.im_profile_card_locked, explanation, intimacy, totalIntimacy)
        CommonDialog.Builder().title(nickName).content(content).hideCancel(true).build().show(activity)
    }

    override fun gotoGuardListPage(activity: Activity) {
        Logger.info(TAG, "guard list of ${activity.javaClass.simpleName}: no guard list page yet")
    }

    @MessageBinding
    fun onLoginSuccessEvent(event: LoginSuccessEvent) = open(event.uid)

    @MessageBinding
    fun onLogoutEvent(event: LogoutEvent) {
        HMR.close(null)
        IMDataRepository.clear()
        FreeSpaceMonitor.setFreeSpace(0)
        FreeSpaceMonitor.voucher = ""
        Sly.滑.滑(IMOpenStatusEvent(false))
    }

    private fun open(uid: Long) {
        IMDataRepository.restore(uid)
        HMR.open(uid, object : HMR.Completion {
            override fun onSuccess() {
                Logger.info(TAG, "IM opened for $uid")
                Sly.滑.滑(IMOpenStatusEvent(true))
                ChatRepository.getRecentVisitors(1, null)
            }

            override fun onFailed(err: Error) = Logger.info(TAG, "IM open failed $err")
        })
    }

    companion object {
        private const val TAG = "IMChatService"
    }
}
