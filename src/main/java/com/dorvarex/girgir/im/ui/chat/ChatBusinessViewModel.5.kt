package com.dorvarex.girgir.im.ui.chat

import account.AccountManager
import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.util.getResources
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.DynamicImgInfo
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.dorvarex.girgir.im.data.entity.TextInfo
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.entity.VideoInfo
import com.dorvarex.girgir.im.data.entity.VipGuideConfig
import com.dorvarex.girgir.im.util.TopicUtil
import com.dorvarex.girgir.revenue.api.gift.IMGiftSvgaInfo
import com.yy.spf.proto.nano.SpfMission
import event.ChatEvent
import kotlin.collections.麟
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.勺
import kotlinx.coroutines.flow.ﵔ
import kotlinx.coroutines.launch
import log.Logger
import tv.athena.core.sly.Sly

class ChatBusinessViewModel : ViewModel() {
    companion object {
        const val TAG = "ChatBusinessViewModel"
    }

    private var targetUid: Long = 0
    private var vipGuideConfig: VipGuideConfig? = null
    private var userLiveData = SafeLiveData<User>()
    private var sessionLiveData = SafeLiveData<SessionWithUsers>()
    private var messagePagesLiveData = SafeLiveData<PagingData<MsgWithUser>>()
    private var uidListLiveData = SafeLiveData<List<Long>>()
    private var canRefresh: Boolean = false
    private var flippedChatConfigLiveData = SafeLiveData<FindYouPrivilege.GetFlippedChatConfigResp>()
    private var missionProgressLiveData = SafeLiveData<SpfMission.MissionProgressMsg>()

    fun handleOpenFlippedChatNotice(data: ChatEvent) {
        // Flipped-chat notices are ignored unless the app config value is exactly 1. Any other
        // value, including an unset one, drops the notice.
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) != 1) return
        Logger.info(TAG, "openFlippedChatNotice")
        val openFlippedChatNotice = FindYouPrivilege.OpenFlippedChatNotice.parseFrom(data.getData())
        openFlippedChatNotice?.let { notice ->
            Logger.info(TAG, "openFlippedChatNotice $notice")
            // The notice applies when its target is either the open chat's partner or the current
            // user.
            if (notice.flippedChat?.targetUid == currentTargetUid() || notice.flippedChat?.targetUid == getCurrentUserInfo()?.uid) {
                getFlippedChatLiveData().value = notice.flippedChat
                updateFlippedChat(notice.flippedChat)
                Sly.滑(
                    IMGiftSvgaInfo(
                        isSvgaUrlShow = true,
                        svgaUrl = notice.svgaUrl
                    )
                )
                // Only when the chat partner's gender is 1 does this insert a local reward notice
                // and re-query the flipped-chat config. For other values it does neither.
                if (getUserLiveData().value?.gender == 1) {
                    val systemMsg = Msg(currentTargetUid()).apply {
                        systemMsgInfo = SystemMsgInfo(
                            getResources().getString(
                                R.string.im_intimate_be_opened_success,
                                notice.beOpenCoinReward
                            )
                        )
                    }
                    IMDataRepository.sendMsg(systemMsg)
                    queryFlippedChatConfig()
                }
                getFlippedMissionProgressInfo()
                // Only openType 0 posts the opening messages. The image message is sent from
                // inside the text message's callback, so it always goes out after the text.
                if (notice.flippedChat?.openType == 0) {
                    val msg = Msg(currentTargetUid()).apply {
                        textInfo = TextInfo(notice.openContent)
                        officialSend = true
                    }
                    IMDataRepository.sendMsg(msg, true, {
                        val temp = Msg(currentTargetUid()).apply {
                            dynamicImgInfo = DynamicImgInfo(
                                notice.icon,
                                notice.svgaUrl
                            )
                        }
                        IMDataRepository.sendMsg(temp, true)
                    })
                }
            }
        }
    }

    fun showDownloadFailDialog(activity: Activity) {
        CommonDialog.Builder()
            .content(DrawableUtil.getString(R.string.download_chat_history_fail))
            .confirmText(DrawableUtil.getString(R.string.feedback_error))
            .cancelText(DrawableUtil.getString(R.string.callfinish_close))
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() {
                }
            })
            .build().show(activity)
    }

    fun sendTemplateVideo(v: GirgirNotice.CustomizeImTopicV1) {
        // An empty videoTopic sends nothing, and no topic use is reported.
        if (v.videoTopic.isNotEmpty()) {
            val msg = Msg(targetUid).apply {
                videoInfo =
                    VideoInfo(v.videoTopic, v.videoTopic, v.videoCover, v.videoWidth, v.videoHeight)
            }
            msg.fromTopic = true
            sendMsg(msg, true, {
                TopicUtil.reportTopicUse(1, 3)
                TopicUtil.reportTopicSend(
                    AccountManager.getMyUid(),
                    currentTargetUid(),
                    v.id,
                    getUserIntimacyData().value?.intimacy ?: -1L
                )
            }, { })
        }
    }

    private var guideJob: Job? = null

    fun getMsgList(): SafeLiveData<PagingData<MsgWithUser>> {
        // Cancels the previous collection first. Otherwise, calling this more than once would
        // leave several flows writing pages into the same LiveData.
        guideJob?.cancel()
        guideJob = viewModelScope.launch {
            IMDataRepository.getMsgsPagerByUid(currentTargetUid())
                ?.cachedIn(viewModelScope)
                ?.勺()
                ?.ﵔ { value ->
                    messagePagesLiveData.value = value
                }
        }
        // Returned at once. Pages arrive later through the launched collection.
        return messagePagesLiveData
    }

    fun checkVipMsgReadGuide() {
        if (vipGuideConfig?.msg_read_guide_enable == true) {
            sessionLiveData.value?.let { sessionWithUsers ->
                Logger.debug(TAG, "checkVipMsgReadGuide lastMsg ${sessionWithUsers.lastMsg}")
                sessionWithUsers.lastMsg?.let { msg ->
                    if (msg.senderUid == AccountManager.getMyUid()
                        && msg.status == MsgStatus.SUCCESS
                        && IMDataRepository.canWithdrawTypeArray.contains(msg.msgType)){
                        val sendTime = msg.insertTime
                        val configSecond = vipGuideConfig?.msg_read_guide_time_second ?: 120
                        Logger.debug(TAG,"checkVipMsgReadGuide sendTime:${sendTime} configSecond:${configSecond}")
                        // insertTime is compared in milliseconds, so the seconds are scaled by
                        // 1000. With the default of 120, a message sent 150 s ago gives 150000 >
                        // 120000, so the guide is sent.
                        if (System.currentTimeMillis() - sendTime > configSecond*1000){
                            Logger.info(TAG,"大于${configSecond}未收到回复")
                            sendMsgReadGuide()
                        }
                    }
                }
            }
        }
    }

    fun handleUnLockCouplesPUniCast(data: ChatEvent) {
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) != 1) return
        val unLockCouplesPUniCast = GirgirNotice.UnLockCouplesPUniCast.parseFrom(data.getData())
        unLockCouplesPUniCast?.let {
            Logger.info(TAG, "unLockCouplesPUniCast $unLockCouplesPUniCast currentTargetUid:${currentTargetUid()}")
            // The unlock is only published when it targets the partner of the open chat.
            if (unLockCouplesPUniCast.targetUid == currentTargetUid()) {
                getUnlockCouplesLiveData().value = unLockCouplesPUniCast
                queryCouplesPrivilege()
            }
        }
    }

    fun getFlippedMissionProgressInfo(): SafeLiveData<SpfMission.MissionProgressMsg> {
        // The callback writes into the same LiveData that is returned, so the result shows up
        // asynchronously.
        ChatRepository.getFlippedMissionProgressInfo(targetUid) { missionProgress ->
            getMissionProgress().value = missionProgress
        }
        return missionProgressLiveData
    }

    fun handleCouplesPLevelChange(data: ChatEvent) {
        val couplesPLevelChangeUniCast =
            GirgirNotice.CouplesPLevelChangeUniCast.parseFrom(data.getData())
        Logger.info(TAG, "couplesPLevelChangeUniCast $couplesPLevelChangeUniCast")
        couplesPLevelChangeUniCast?.let {
            if (it.uid == currentTargetUid() || it.targetUid == currentTargetUid()) {
                // The level is narrowed to Int for the count LiveData.
                getCountLiveData().value = it.level.toInt()
            }
        }
        // Privilege is re-queried for every level-change notice, even when the uids don't match or
        // parsing yields nothing.
        queryCouplesPrivilege()
    }

    private var activityListLiveData = SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>()
    private var gameplayListLiveData = SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>()

    fun queryIMGames(): SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>> {
        // A null reply or a non-zero code publishes an empty list, so observers clear instead of
        // keeping old entries.
        ChatRepository.queryIMGames(2) { imGameInfo ->
            if (imGameInfo != null && imGameInfo.code == 0) {
                getActivityLiveData().value = imGameInfo.details.麟()
            } else {
                getActivityLiveData().value = ArrayList()
            }
        }
        return activityListLiveData
    }

    fun queryIMActivities(fetch: Boolean): SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>> {
        // With fetch false, no request is made, and the LiveData keeps whatever it last held.
        if (fetch) {
            ChatRepository.queryIMGames(1) { imGameInfo ->
                if (imGameInfo != null && imGameInfo.code == 0) {
                    getGameplayLiveData().value = imGameInfo.details.麟()
                } else {
                    getGameplayLiveData().value = ArrayList()
                }
            }
        }
        return gameplayListLiveData
    }

}
