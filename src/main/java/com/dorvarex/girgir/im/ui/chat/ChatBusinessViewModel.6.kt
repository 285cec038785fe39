package com.dorvarex.girgir.im.ui.chat

import account.AccountManager
import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirRcs
import com.girgir.proto.relation.nano.Guard
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.CountDownTask
import com.dorvarex.girgir.framework.util.DateUtils
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.entity.IMGiftInfo
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.entity.VipGuideConfig
import com.dorvarex.girgir.im.data.entity.info.GuardInviteInfo
import com.dorvarex.girgir.im.util.span.ImTipMessages
import com.dorvarex.girgir.login.IBizSwitchService
import com.dorvarex.girgir.login.IRealIdentifySwitchVerify
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.revenue.api.charge.ChargeSource
import com.dorvarex.girgir.revenue.api.charge.IPayDiffService
import com.yy.spf.proto.nano.SpfMission
import event.ChatEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import tv.athena.util.SharedPrefs

class ChatBusinessViewModel : ViewModel() {

    companion object {
        private const val TAG = "ChatBusinessViewModel"
    }

    fun userInfoCheck(callback: (() -> Unit)?) {
        if (userLiveData.value != null) {
            callback?.invoke()
        } else {
            Logger.warn(TAG, "userData is null")
            // The user is loaded asynchronously, so callback runs only after the user data has
            // been set. If viewModelScope is cancelled first, callback does not run.
            viewModelScope.launch {
                getUserData().setValue(IMDataRepository.getUser(currentUid))
                callback?.invoke()
            }
        }
    }

    var targetUid: Long = 0L
    var replyTimer: CountDownTask? = null

    suspend fun queryIntimateLevelData(): IntimateCorner {
        // The two fetches run one after the other, and both must finish before the IntimateCorner
        // is built.
        val intimateCorner = fetchIntimateCorner()
        val missions = fetchIntimateSpaceMissions()
        return IntimateCorner(currentUid, intimateCorner, missions)
    }

    internal var userRelationStatus: GirgirRcs.QueryUserRelationAndBannedStatusResp? = null

    //会员引导配置
    var vipGuideConfig: VipGuideConfig? = null

    var isExclusiveRecommend: Boolean = false


    var freeVideoFlag: Boolean = false

    fun sendMsgReadGuide() {
        var showTime   = true
        // Both keys are formatted with the logged-in uid, so each account keeps its own date and
        // count.
        val format     = String.format(msgReadGuideShowDateTimeKey, AccountManager.getUid().toString())
        val lastShowTime = SharedPrefs.instance.getLong(format, 0)
        val currentTime  = System.currentTimeMillis()
        val isSameDay  = DateUtils.isSameDay(lastShowTime, currentTime)
        val showTimeKey = String.format(chatMsgKey, AccountManager.getUid().toString())
        // 新的一天重新计数，同一天内按配置的次数上限展示
        if (!isSameDay) {
            SharedPrefs.instance.putLong(format, currentTime)
            // The first show of a new day counts as 1 and happens whatever the config says, before
            // the limit is ever checked.
            SharedPrefs.instance.putLong(showTimeKey, 1)
        } else {
            val showTimeVal = SharedPrefs.instance.getLong(showTimeKey, 0L)
            Logger.info(TAG, "sendMsgReadGuide showTime:$showTimeVal")
            // With no vipGuideConfig the limit falls back to -1, which a stored count of zero or
            // more is never below, so the tip is not shown again that day. With a limit of 3,
            // calls on one day store 1, 2 and 3 and show the tip, and the fourth call stops.
            if (showTimeVal < (vipGuideConfig?.msg_read_guide_show_time_per_day ?: -1)) {
                SharedPrefs.instance.putLong(showTimeKey, showTimeVal + 1)
            } else {
                showTime = false
            }
        }
        Logger.info(TAG, "sendMsgReadGuide isSameDay:$isSameDay showTips:$showTime")
        if (showTime) {
            val msg = Msg(targetUid)
            val systemMsgInfo = SystemMsgInfo()
            systemMsgInfo.richTextContent = ImTipMessages.messageReadReceiptTip()
            msg.setSystemMsgInfo(systemMsgInfo)
            IMDataRepository.sendMsg(msg, callback = { })
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("58002", "0001")
        }
    }

    internal lateinit var userLiveData: SafeLiveData<User> //当前用户数据
    internal lateinit var blockStatusData: SafeLiveData<Boolean>
    internal lateinit var flagLiveData: SafeLiveData<Boolean>
    internal lateinit var activityListLiveData: SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>

    internal var giftLockEnabled = false

    internal lateinit var missionProgressLiveData: SafeLiveData<SpfMission.MissionProgressMsg>

    internal lateinit var unlockCouplesLiveData: SafeLiveData<GirgirNotice.UnLockCouplesPUniCast>

    internal val msgReadGuideShowDateTimeKey: String
    internal val chatMsgKey: String

    private var guardInviteReady: Boolean = false
    private var guardInviteSent: Boolean = false
    fun checkGiftLockStatus(callback: ((Boolean) -> Unit)?) {
        val targetUserInfo = getCurrentUserInfo()
        if (targetUserInfo != null) {
            // This user type and gender combination returns false before the lock flag or server
            // is consulted.
            if (targetUserInfo.userType == 4 && targetUserInfo.gender == 0) {
                callback?.invoke(false)
                return
            }
            val User = getUserData().value
            // A null current user also counts as a mismatch here, so the result is false.
            if (User?.getGender() != targetUserInfo.gender) {
                callback?.invoke(false)
                return
            }
        }
        // With the lock off, the caller always gets false without a network call.
        if (!giftLockEnabled) {
            callback?.invoke(giftLockEnabled)
            return
        }
        val iFollowService = ServiceLocator.getService(IFollowService::class.java)
        iFollowService?.getGiftLockStatusData(AccountManager.getUid(), targetUid, object : IDataCallback<Boolean> {
            override fun onDataLoaded(result: Boolean) {
                val tag = TAG
                Logger.info(tag, "getGiftLockStatusData result = $result")
                setFreeTrial(result)
                // The caller receives getVideoEnabled() after setFreeTrial has stored the server
                // result, not the raw result.
                callback?.invoke(getVideoEnabled())
            }

            override fun onDataNotAvailable(errorCode: Int, desc: String) {
                callback?.invoke(false)
            }
        })
    }

    /**
     * 开通聊天
     */
    fun openFlippedChat(callback: ((Int) -> Unit)?) {
        var realIdentifySwitchVerify: IRealIdentifySwitchVerify? = null
        val iBizSwitchService = ServiceLocator.getService(IBizSwitchService::class.java)
        if (iBizSwitchService != null) {
            realIdentifySwitchVerify = iBizSwitchService.createRealIdentifySwitchVerify()
        }
        // The completion callback is set before startVerify so a fast result is not missed. It
        // drops the captured verifier reference once a code arrives. With no IBizSwitchService
        // nothing starts and callback is never invoked.
        realIdentifySwitchVerify?.verifyCompleteCallback = { code ->
            realIdentifySwitchVerify = null
            callback?.invoke(code)
        }
        realIdentifySwitchVerify?.startVerify(3)
    }

    /**
     * 购买vip
     * @param activity 当前页面
     * @param from 充值来源位置
     * @param indexName 充值入口
     */
    fun showVipCharge(
        activity: Activity,
        from: String,
        indexName: String
    ) {
        Logger.info(TAG, "showVipCharge from:$from indexName:$indexName")
        val iPayDiffService = ServiceLocator.getService(IPayDiffService::class.java)
        iPayDiffService?.subscribeMember(activity, ChargeSource.ROOM_CHARGE, from, subscribeMemberCallback(), 1, indexName)
    }

    /**
     * 同步本地会话的闪聊状态
     */
    fun updateFlippedChat(flippedChat: FindYouPrivilege.FlippedChat?) {
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) == 1) {
            // A missing FlippedChat or endTime counts as 0, which is never later than the current
            // time, so the session is treated as not flipped. The comparison uses the time from
            // IUserService, not the device clock.
            val isFlipped = (flippedChat?.endTime ?: 0L) > ServiceLocator.getService(IUserService::class.java)!!.getNowTime()
            // The session lookup and update run on the IO dispatcher, off the main thread.
            viewModelScope.launch(Dispatchers.IO) {
                IMDataRepository.getSessionByUid(currentUid)?.let {
                    Logger.info(TAG, "updateFlippedChat uid:${it.getSessionUid()} localisFlipped:${it.isFlipped()} isFlipped:$isFlipped")
                    // The session column is written only when the stored flag differs, so repeated
                    // syncs cause no database writes.
                    if (it.isFlipped() != isFlipped) {
                        IMDataRepository.updateSessionColumn(it, arrayOf("isFlipped"), arrayOf<Any>(isFlipped))
                    }
                }
            }
        }
    }

    fun inviteGuard(guardGiftInfo: Guard.GuardGiftInfo?, enableNew: Boolean) {
        // Invites are refused until guardInviteReady is set, so the user is asked to retry later.
        if (!guardInviteReady) {
            ToastUtil.show(
                DrawableUtil.getString(R.string.im_guard_invite_later_retry)
            )
            return
        }
        if (guardGiftInfo == null) {
            ToastUtil.show("邀请失败")
            return
        }
        // The gift id is narrowed to Int for the local gift lookup, and an unknown id aborts the
        // invite.
        val pbGiftInfo = getGiftInfo(guardGiftInfo.id.toInt())
        if (pbGiftInfo == null) {
            ToastUtil.show("邀请失败")
            Logger.info(TAG, "invite guard find gift fail")
            return
        }
        Logger.info(TAG, "invite guard $guardGiftInfo")
        ChatRepository.inviteGuard(targetUid) { success, decs ->
            if (success) {
                sendMsg(
                    Msg(currentUid).apply {
                        guardInviteInfo = GuardInviteInfo(
                            guardGiftInfo.days,
                            guardTipInfo = IMGiftInfo().convertFromPb(pbGiftInfo, guardGiftInfo.num),
                            showBtnContext = if (enableNew) 1 else 0,
                            levelName = guardGiftInfo.levelName,
                            levelDesc = guardGiftInfo.levelDesc
                        )
                    },
                    true
                )
                setStatusLoaded(false)
            } else {
                ToastUtil.show(decs)
            }
        }
    }

    fun stopReplyTimer() {
        Logger.info(TAG, "stopReplyTimer")
        replyTimer?.cancel()
    }

    fun handleGuardStatusUpdate(it: ChatEvent) {
        val guardStatusUpdateUnicast = Guard.GuardStatusUpdateUnicast.parseFrom(it.data)
        if (guardStatusUpdateUnicast != null) {
            Logger.info(TAG, "guardStatusUpdateUnicast $guardStatusUpdateUnicast")
            // The relation is reloaded when the current chat uid is on either side of the guard
            // update.
            if (guardStatusUpdateUnicast.targetUid == currentUid || guardStatusUpdateUnicast.uid == currentUid) {
                initGuardRelation()
            }
        }
    }

}
