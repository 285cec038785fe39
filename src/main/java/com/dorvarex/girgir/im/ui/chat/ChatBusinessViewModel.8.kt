package com.dorvarex.girgir.im.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirRcs
import com.girgir.proto.nano.GirgirUser
import com.girgir.proto.relation.nano.Guard
import com.dorvarex.girgir.framework.kt.Event
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.FlippedInviteInfo
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.event.TopicRefreshEvent
import com.dorvarex.girgir.service.request.RequestResult
import com.lorranex.turnover.gift.bean.GiftInfo
import com.yy.spf.proto.nano.SpfImdock
import com.yy.spf.proto.nano.SpfMission
import event.ChatEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.ufede
import logging.KLog
import task.TaskRunner
import tv.athena.annotation.MessageBinding

/**
 * Per-chat state for the conversation with targetUid. The lateinit LiveData and String fields must
 * be assigned before they are first read, or Kotlin throws UninitializedPropertyAccessException.
 */
class ChatBusinessViewModel : ViewModel() {

    @MessageBinding
    fun onTopicRefreshEvent(event: TopicRefreshEvent) {
        loadImTopicList()
    }

    @MessageBinding
    fun openFlippedChatNotice(event: ChatEvent) {
        // The notice is handled as a task passed to TaskRunner.execute instead of inside the event
        // handler call itself.
        TaskRunner.execute({
            handleFlippedChatNotice(event)
        })
    }

    var targetUid = 0L
    var user: User? = null
    var downloadJob: Job? = null
    var isBlocked = false
    var isFlippedChatOpen = false
    var userRelationStatus: GirgirRcs.QueryUserRelationAndBannedStatusResp? = null
    var isFreeVideoChecked = false

    var isExclusiveRecommend = false
    var freeVideoFlag = false
    var guardInviteSent = false

    var freeVoucherPending = false
    var invisibleUntil = 0L

    var bannerShowing = false

    lateinit var userLiveData: SafeLiveData<User>

    lateinit var blockStatus: SafeLiveData<Boolean>

    fun isBlockStatusOn(): Boolean {
        // A null value counts as not blocked, so this is false until a status has been posted.
        return blockStatus.value != null && blockStatus.value!!
    }

    lateinit var flagLiveData: SafeLiveData<Boolean>

    lateinit var coupleInfoLiveData: SafeLiveData<FindYouPrivilege.QueryUserCouplesPResp>

    lateinit var gameplayActivityLiveData: SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>

    var hasGameplayActivity = false

    lateinit var flippedChatConfigLiveData: SafeLiveData<FindYouPrivilege.GetFlippedChatConfigResp>

    lateinit var flippedChatLiveData2: SafeLiveData<FindYouPrivilege.FlippedChat>

    lateinit var intimacyData: SafeLiveData<GirgirNotice.UserIntimacy>
    fun getUserIntimacyData(): SafeLiveData<GirgirNotice.UserIntimacy> = intimacyData

    lateinit var missionProgressLiveData: SafeLiveData<SpfMission.MissionProgressMsg>

    lateinit var sessionLiveData: SafeLiveData<SessionWithUsers>

    lateinit var unlockCouplesLiveData: SafeLiveData<GirgirNotice.UnLockCouplesPUniCast>

    lateinit var businessCardLiveData: SafeLiveData<GirgirUser.GetTargetBusinessCardResp>

    lateinit var missionInfoData: SafeLiveData<Array<SpfMission.MissionInfo>>

    lateinit var beforeExpireTipFormat: String

    lateinit var afterExpireTipFormat: String

    lateinit var chatMsgKey: String

    lateinit var freeVoucherGuideShowDateTimeKey: String

    var isInterceptOn: Boolean = false

    lateinit var lastMsgData: SafeLiveData<MsgWithUser>

    lateinit var emptyHeaderLiveData: SafeLiveData<MsgWithUser>

    lateinit var messagePagesLiveData: SafeLiveData<PagingData<MsgWithUser>>

    lateinit var latestUnReceiveMsgLiveData: SafeLiveData<LatestUnReceiveMsg>

    lateinit var freeMsgStateLiveData: SafeLiveData<Boolean>

    lateinit var countLiveData: SafeLiveData<Int>
    lateinit var eventCountLiveData: SafeLiveData<Event<Int>>

    lateinit var isNoticeShownData: SafeLiveData<Boolean>

    lateinit var guardRelationLiveData: SafeLiveData<Guard.QueryGuardRelationResp>

    lateinit var guardPanelLiveData: SafeLiveData<Guard.QueryGuardPanelResp>

    lateinit var guardInfoLiveData: SafeLiveData<Guard.QueryTargetGuardMeInfoResp>

    var isSelfBanned = false

    lateinit var tipTextLiveData: SafeLiveData<String>

    var canRefresh = false

    companion object

    fun getGuardPanel(): SafeLiveData<Guard.QueryGuardPanelResp> {
        return guardPanelLiveData
    }

    fun getNoticeShownData(): SafeLiveData<Boolean> {
        return isNoticeShownData
    }

    fun getPagedMsgData(): SafeLiveData<PagingData<MsgWithUser>> {
        return messagePagesLiveData
    }

    fun isFlippedChatOpenNow(): Boolean {
        return isFlippedChatOpen
    }

    fun getGiftInfo(propId: Int): GiftInfo? {
        return getGiftInfoMap()[propId]
    }

    fun queryFlippedChat() {
        // The response is posted to observers first and then applied to the local flipped-chat
        // state.
        ChatRepository.getFlippedChat(targetUid) { resp ->
            getFlippedChatLiveData().postValue(resp)
            applyFlippedChat(resp)
        }
    }

    fun checkImInterceptStatusReq() {
        viewModelScope.launch(ufede.ﶻ()) {
            ChatRepository.queryImInterceptStatusReq(targetUid) { req, rsp ->
                isInterceptOn = rsp.selfFuzzySwitch
            }
        }
    }

    fun downloadChatHistory(callback: ((Int) -> Unit)? = null) {
        // The two requests run one after the other. The chat income request starts only after the
        // gift request's callback fires.
        IMDataRepository.recieveAllGift(targetUid, { resp ->
            KLog.i("ChatBusinessViewModel", "downloadChatHistory recieveAllGift $resp")
            IMDataRepository.recieveImChatIncome(targetUid) { req, rsp ->
                KLog.i("ChatBusinessViewModel", "downloadChatHistory recieveImChatIncome $rsp")
                // The callback is invoked only from the income callback, always with 0, whatever
                // either response contains.
                callback?.let { it(0) }
            }
        })
    }

    fun getInviteChatType(): Int {
        // A userType of 2 maps to invite type 5. Any other type, or no user value, maps to 4.
        val isJudoFriend = userLiveData?.value?.userType == 2
        return if (isJudoFriend) 5 else 4
    }

    fun sendInviteImMsg(callback: ((SpfImdock.SendInviteImMsgResp?) -> Unit)? = null) {
        viewModelScope.launch {
            // The invite is sent only if the pre-check returns data. Every failure path ends with
            // the callback receiving null.
            val preCheckRsp = ChatRepository.checkFlippedChatInviteReq(targetUid)
            preCheckRsp.data?.let {
                val sendRsp = ChatRepository.sendInviteImMsg(targetUid)
                sendRsp.data?.let { resp ->
                    val message = Msg(targetUid)
                    // The invite message is also stored and sent locally, carrying the invite info
                    // converted from the server response.
                    message.flippedInviteInfo = FlippedInviteInfo().covertFromPb(resp)
                    IMDataRepository.sendMsg(message, true)
                    // The callback runs in a separate coroutine launched on that context, not
                    // inline in this one.
                    viewModelScope.launch(ufede.卵()) {
                        callback?.invoke(resp)
                    }
                } ?: run {
                    // A result with null data that is not a RequestResult.Error shows no toast,
                    // but the callback still receives null.
                    if (sendRsp is RequestResult.Error<*>) {
                        // -5: the invite limit has been reached
                        if (sendRsp.code == -5) {
                            ToastUtil.toastRes(R.string.im_intimate_invite_limit)
                        } else {
                            ToastUtil.toast(sendRsp.message)
                        }
                    }
                    viewModelScope.launch(ufede.卵()) {
                        callback?.invoke(null)
                    }
                }
            } ?: run {
                if (preCheckRsp is RequestResult.Error<*>) {
                    ToastUtil.toast(preCheckRsp.message)
                }
                viewModelScope.launch(ufede.卵()) {
                    callback?.invoke(null)
                }
            }
        }
    }

    fun setInvisibleReq(liveplayid: Long, invisibleType: Int) {
        viewModelScope.launch {
            // Passes this view model so setInvisibleReqBody can act on its state.
            setInvisibleReqBody(liveplayid, invisibleType, this@ChatBusinessViewModel)
        }
    }

    fun isBlockedValue() = isBlocked

    fun getUnReceiveMsgData(): SafeLiveData<LatestUnReceiveMsg> = latestUnReceiveMsgLiveData
}
