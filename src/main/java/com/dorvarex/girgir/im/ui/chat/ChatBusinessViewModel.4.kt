package com.dorvarex.girgir.im.ui.chat

import account.AccountManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cache.CacheManager
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirRcs
import com.girgir.proto.svc.notice.nano.Notice
import com.dorvarex.girgir.commonresource.util.getResources
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.DateUtils
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.entity.VipGuideConfig
import com.dorvarex.girgir.im.impl.InvisibleManager
import com.dorvarex.girgir.im.impl.InvisibleRepository
import com.dorvarex.girgir.im.util.span.ImTipMessages
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.profile.api.IUserService
import com.yy.spf.proto.nano.SpfMission
import event.ChatEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import tv.athena.util.SharedPrefs
import tv.athena.util.common.TimeUtils
import java.text.SimpleDateFormat
import java.util.Locale

class ChatBusinessViewModel : ViewModel() {

    companion object {
        private const val TAG = "ChatBusinessViewModel"

        /**
         * 86,400,000 ms per day still fits in an Int.
         */
        private const val ONE_DAY = 1000*60*60*24
    }

    // 对方账号
    var targetUid = 0L

    // 亲密关系任务进度
    var missionProgress = SafeLiveData<SpfMission.MissionProgressMsg>()
    private var userRelationStatus: GirgirRcs.QueryUserRelationAndBannedStatusResp? = null
    private val beforeExpireTipFormat: String = "flipped_before_expire_tips_%s"
    private val afterExpireTipFormat = "flipped_after_expire_tips_%s"

    private var isFreeVideoChecked = false
    private var vipGuideConfig: VipGuideConfig? = null
    var isExclusiveRecommend = false
    var isSpecialFateSend = false

    private var freeVideoFlag =false

    private var latestUnReceiveMsg = SafeLiveData<LatestUnReceiveMsg>()

    var blockStatus = SafeLiveData<Boolean>()
    var invisibleStatus = SafeLiveData<Boolean>()
    var gameplayList = SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>()
    var activityList = SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>()

    fun sendIntimateExpiredMsg() {
        /*
            发完关系解除提示后 7 天之内不再提醒
         */

        // 上次发送关系解除提示的时间
        val expiredNotice = CacheManager.instance?.getLong("flipped_chat_expire$targetUid${AccountManager.getUid()}") ?: 0L
        // Taken before sending and stored afterwards, so the 7-day window starts from this check.
        val nowTime = ServiceLocator.find(IUserService::class.java)!!.getNowTime()

        // Skip if the last expiry tip for this pair was sent under 7 days ago (7 × 24 × 60 × 60 ×
        // 1000 = 604,800,000 ms). With nothing cached the stored time is 0, so the tip is sent.
        if (ServiceLocator.find(IUserService::class.java)!!.getNowTime() - expiredNotice < 7L * 24L * 60L * 60L * 1000L) {
            return
        }

        // 用户数据为空时先加载用户数据
        if (userLiveData.value == null) {
            // The nickname goes into the tip, so user data is loaded first. The send time is
            // cached only inside the callback, so nothing is stored unless the callback runs.
            loadUserData {
                val infoEntity = Msg(targetUid)
                // Gender 1 gets the expired tip. Any other value, or no user info, gets the invite
                // variant.
                val male = getCurrentUserInfo()?.gender == 1
                val content =
                    (if (male) ImTipMessages.flippedChatExpiredTip(userLiveData.value?.nickname ?: "")
                    else ImTipMessages.flippedChatExpiredInviteTip(userLiveData.value?.nickname ?: ""))
                infoEntity.systemMsgInfo = SystemMsgInfo(richTextContent = content)
                sendMsg(infoEntity)
                //将最后一次发送时间存到缓存中
                CacheManager.instance?.putLong("flipped_chat_expire$targetUid${AccountManager.getUid()}", nowTime)
            }
        } else {
            val infoEntity = Msg(targetUid)
            val male = getCurrentUserInfo()?.gender == 1
            val content =
                (if (male) ImTipMessages.flippedChatExpiredTip(userLiveData.value?.nickname ?: "")
                else ImTipMessages.flippedChatExpiredInviteTip(userLiveData.value?.nickname ?: ""))
            infoEntity.systemMsgInfo = SystemMsgInfo(richTextContent = content)
            sendMsg(infoEntity)
            CacheManager.instance?.putLong("flipped_chat_expire${targetUid}${AccountManager.getUid()}", nowTime)
        }
    }

    fun onUserRelationChangeNotice(chatEvent: ChatEvent) {
        val notice = Notice.UserRelationChangeSendUniCast.parseFrom(chatEvent.payload)
        Logger.i(TAG, "UserRelationChangeSendUniCast $notice")
        // Only relation changes made by the peer trigger a re-query.
        if (notice != null && notice.operatorUid == targetUid) {
            queryUserRelationAndBannedStatus()
        }
    }

    fun onFlippedMissionProgressNotice(chatEvent: ChatEvent) {
        // The feature switch must be exactly 1. Any other value ignores the notice.
        if(AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) != 1) return
        Logger.i(TAG, "flippedMissionProcessUpdateNotice")
        val notice = SpfMission.FlippedMissionProcessUpdateNotice.parseFrom(chatEvent.payload)
        notice?.let {
            Logger.i(TAG, "flippedMissionProcessUpdateNotice $it")
            // Progress for other chat partners must not update this chat's LiveData.
            if(it.secondTargetId == targetUid) {
                missionProgress.value = it.progressMsg
                val details = it.progressMsg?.missionDetailProgressMsgList
                if(it.progressMsg != null && details != null && details.isNotEmpty()) {
                    val detail = details[0]
                    // Only the first mission detail is checked. The tip is sent only when its
                    // score equals the target exactly.
                    if(detail != null && detail.missionScore == detail.missionTargetScore) {
                        val msg = Msg(targetUid)
                        // The reward number comes from the progress value set just above.
                        msg.systemMsgInfo = SystemMsgInfo(
                            content = getResources().getString(R.string.im_intimate_progress_tip2, missionProgress.value?.missionRewardMsg?.rewardNum)
                        )
                        IMDataRepository.sendMsg(msg)
                    }
                }
            }
            else {
                Logger.i(TAG, "flippedMissionProcessUpdateNotice 其它人的进度")
            }
        }

    }

    private fun checkVipExpireTips(expireTime: Long, isNormalVip: Boolean) {
        val eTime = expireTime
        val currentTime = System.currentTimeMillis()
        Logger.i(TAG, "checkVipExpireTips isNormalVip:$isNormalVip expireTime:$expireTime currentTime:$currentTime")

        if (vipGuideConfig?.vip_before_expire_tips_enable == true) {
            var daysBeforeExpire = (vipGuideConfig?.vip_before_expire_tips_day ?: 3)
            if (currentTime < eTime) {
                // Integer division drops partial days. 2.5 days left gives 2, which is under the
                // default of 3, so the tip shows.
                val currentDaysBeforeExpire = (eTime - currentTime) / ONE_DAY
                Logger.d(TAG, "checkVipExpireTips 未过期，距离过期还有 $currentDaysBeforeExpire 天, 配置:$daysBeforeExpire 天")
                if (currentDaysBeforeExpire < daysBeforeExpire) {
                    // The key holds only the own uid, so this tip is shown at most once per day
                    // across all chats.
                    val key = beforeExpireTipFormat.format(AccountManager.getUid().toString())
                    val lastTime = SharedPrefs.prefs().getLong(key, 0L)
                    val isSameDay = DateUtils.isSameDay(lastTime, currentTime)
                    Logger.d(TAG, "checkVipExpireTips isSameDay:$isSameDay")
                    if (!isSameDay) {
                        val msg = Msg(targetUid)
                        val systemMsgInfo = SystemMsgInfo()
                        val dateStr = TimeUtils.format(eTime, SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()))
                        systemMsgInfo.richTextContent = ImTipMessages.vipExpiringTip("{$dateStr}", !isNormalVip)
                        msg.systemMsgInfo = systemMsgInfo
                        IMDataRepository.sendMsg(msg, sucessCallback = { })
                        ServiceLocator.find(IHiido::class.java)?.sendEvent("58005", "0001")
                        SharedPrefs.prefs().putLong(key, currentTime)
                    }
                }
            }
        }

        if (vipGuideConfig?.vip_after_expire_tips_enable == true) {
            var daysAfterExpire = (vipGuideConfig?.vip_after_expire_tips_day ?: 3)
            // When the current time equals the expiry time, neither the before-expiry nor the
            // after-expiry tip is sent.
            if (currentTime > eTime) {
                // 1.9 days after expiry gives 1, which is still under the default of 3.
                val currentDaysAfterExpire = (currentTime - eTime) / ONE_DAY
                Logger.i(TAG, "checkVipExpireTips 已过期，过期 $currentDaysAfterExpire 天， 配置:$daysAfterExpire 天")
                if (currentDaysAfterExpire < daysAfterExpire) {
                    val key = afterExpireTipFormat.format(AccountManager.getUid().toString())
                    val lastTime = SharedPrefs.prefs().getLong(key, 0L)
                    val isSameDay = DateUtils.isSameDay(lastTime, currentTime)
                    Logger.i(TAG, "checkVipExpireTips isSameDay:$isSameDay")
                    if (!isSameDay) {
                        val msg = Msg(targetUid)
                        val systemMsgInfo = SystemMsgInfo()
                        systemMsgInfo.richTextContent = ImTipMessages.vipExpiredTip(!isNormalVip)
                        msg.systemMsgInfo = systemMsgInfo
                        IMDataRepository.sendMsg(msg, sucessCallback = { })
                        ServiceLocator.find(IHiido::class.java)?.sendEvent("58006", "0001")
                        SharedPrefs.prefs().putLong(key, currentTime)
                    }
                }
            }
        }
    }

    fun loadImTopicList() {
        val user = getCurrentUserInfo()
        // Topics are queried only for gender 0. A missing user skips the query.
        if (user?.gender == 0) {
            ChatRepository.queryAllImTopicListV2(1, AppConfigV2.getInt(AppConfigKey.IM_TOPICLIST_MAXNUM))
        }
    }

    fun closeBanner() {
        val time = System.currentTimeMillis()
        SharedPrefs.instance().putLong("close_banner_time", time)
    }

    val stringListLiveData = SafeLiveData<List<String>>()

    var userLiveData = SafeLiveData<User>()

    fun initRelationStatus() {
        // This replaces the LiveData object, so observers must attach to blockStatus after this
        // call.
        blockStatus = ServiceLocator.find(IFollowService::class.java)!!.getBlockStatusData(targetUid)
        queryUserRelationAndBannedStatus()
        // Show the locally known state at once. The remote query below refreshes it on the IO
        // dispatcher.
        invisibleStatus.value = InvisibleManager.isInvisible(targetUid)
        viewModelScope.launch(Dispatchers.IO) {
            InvisibleRepository.queryInvisibleStatus(listOf(targetUid))
        }
    }

    fun sendMsg(
        msg: Msg,
        isRemote: Boolean? = null,
        sucessCallback: ((Msg) -> Unit)? = null,
        failCallback: ((com.syroren.im.Error) -> Unit)? = null
    ) {
        Logger.i(TAG, "isExclusiveRecommend:$isExclusiveRecommend sendMsg msg isRemote$isRemote")
        if (isExclusiveRecommend) {
            // While the exclusive-recommend flag is set, every outgoing message gets biz type 9.
            msg.imBizType = 9
        }
        // Copied on every send, so a later change to the flag affects later messages only.
        msg.specialFateSend = isSpecialFateSend
        IMDataRepository.sendMsg(msg, isRemote, {
            // If the repository returns no message, the caller gets the message it passed in.
            sucessCallback?.invoke(it ?: msg)
        }, { error: com.syroren.im.Error, _: Msg? ->
            reportSendResult(msg, error.code)
            failCallback?.invoke(error)
        })
    }
}
