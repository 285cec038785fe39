package com.dorvarex.girgir.im.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import com.duowan.voice.videochat.api.IVideoChatService
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirRcs
import com.girgir.proto.nano.GirgirUser
import com.girgir.proto.relation.nano.Guard
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.kt.Event
import com.dorvarex.girgir.framework.util.CountDownTask
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.game.GameEntrance
import com.dorvarex.girgir.game.IGameService
import com.dorvarex.girgir.home.api.ConfessionGiftMngrHolder
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgType
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.entity.VipGuideConfig
import com.dorvarex.girgir.im.data.event.FreePrizeEvent
import com.dorvarex.girgir.im.data.event.RelationShipEvent
import com.dorvarex.girgir.im.util.TopicUtil
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.yy.spf.proto.nano.SpfMission
import event.UserInfoUpdateEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import log.Logger
import rpc.ServiceResponse
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.service.api.ServiceFailResult

class ChatBusinessViewModel : ViewModel() {

    companion object {
        private const val TAG = "ChatBusinessViewModel"
    }

    var targetUid: Long = 0L

    var currentUser: User? = null

    var isChatOpen = false

    var downloadJob: Job? = null

    var timerJob: Job? = null

    private var replyTimer: CountDownTask? = null

    var isBlocked = false

    var isVip = false

    var freeVoucherPending = false

    var isBlockedOrDestroyed = false

    var relationAndBannedStatus: GirgirRcs.QueryUserRelationAndBannedStatusResp? = null

    private var guardInviteSent = false

    var refreshJob: Job? = null

    var vipGuideConfig: VipGuideConfig? = null

    public var isExclusiveRecommend = false

    var freeVideoFlag = false

    private var isGuardInviteGuideShowed = false

    private var httpMagicQueried = false

    private var lastSendTime: Long = 0

    private var guardPanelLoading = false

    init {
        Logger.info(TAG, "init:$this")
        loadGiftListCache()
        // 注册事件
        Sly.卵(this)
    }

    var userLiveData: SafeLiveData<User> = SafeLiveData()

    var blockStatusData: SafeLiveData<Boolean> = SafeLiveData()

    var flagLiveData: SafeLiveData<Boolean> = SafeLiveData()

    var gameplayListLiveData: SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>> = SafeLiveData()

    var coupleInfoLiveData: SafeLiveData<FindYouPrivilege.QueryUserCouplesPResp> = SafeLiveData()

    var activityListLiveData: SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>> = SafeLiveData()

    var isFirstLoad = true

    var flippedChatConfigLiveData: SafeLiveData<FindYouPrivilege.GetFlippedChatConfigResp> = SafeLiveData()

    var flippedChatLiveData2: SafeLiveData<FindYouPrivilege.FlippedChat> = SafeLiveData()

    var intimacyData: SafeLiveData<GirgirNotice.UserIntimacy> = SafeLiveData()

    var missionProgressLiveData: SafeLiveData<SpfMission.MissionProgressMsg> = SafeLiveData()

    var sessionLiveData: SafeLiveData<SessionWithUsers> = SafeLiveData()

    var unlockCouplesLiveData: SafeLiveData<GirgirNotice.UnLockCouplesPUniCast> = SafeLiveData()

    var businessCardLiveData: SafeLiveData<GirgirUser.GetTargetBusinessCardResp> = SafeLiveData()

    var missionInfoData: SafeLiveData<Array<SpfMission.MissionInfo>> = SafeLiveData()

    val beforeVipExpireLastShowTimeKey = "BEFORE_VIP_EXPIRE_LAST_SHOW_TIME_%s"

    val afterVipExpireLastShowTimeKey = "AFTER_VIP_EXPIRE_LAST_SHOW_TIME_%s"

    val msgReadGuideShowDateTimeKey = "MSG_READ_GUIDE_SHOW_DATETIME_%s"

    val msgReadGuideShowTimeKey = "MSG_READ_GUIDE_SHOW_TIME_%s"

    val freeVoucherGuideShowDateTimeKey = "FREE_VOUCHER_GUIDE_SHOW_DATETIME_%s"

    private var isInterceptOn: Boolean = true

    private var lastMsgData: SafeLiveData<MsgWithUser> = SafeLiveData()

    private var emptyHeaderLiveData: SafeLiveData<MsgWithUser> = SafeLiveData()

    private var cardPurchasedLiveData: SafeLiveData<Boolean> = SafeLiveData()

    private var countLiveData2: SafeLiveData<Int> = SafeLiveData<Int>(null)

    var messagePagesLiveData: SafeLiveData<PagingData<MsgWithUser>> = SafeLiveData()

    var uidListLiveData: SafeLiveData<List<Long>?> = SafeLiveData()

    private var latestUnReceiveMsgLiveData: SafeLiveData<LatestUnReceiveMsg> = SafeLiveData()

    private val freeMsgStateLiveData: SafeLiveData<Boolean> = SafeLiveData()

    private var countLiveData: SafeLiveData<Int> = SafeLiveData()

    private var eventCountLiveData: SafeLiveData<Event<Int>> = SafeLiveData()

    private var entranceLiveData: SafeLiveData<Boolean> = SafeLiveData()

    private var isNoticeShownData: SafeLiveData<Boolean> = SafeLiveData()

    private val guardRelationLiveData: SafeLiveData<Guard.QueryGuardRelationResp> = SafeLiveData()

    val guardPanel = SafeLiveData<Guard.QueryGuardPanelResp>()

    val guardInfoLiveData: SafeLiveData<Guard.QueryTargetGuardMeInfoResp> = SafeLiveData()

    private var guardInviteReady = true

    val flippedChatLiveData: SafeLiveData<String> = SafeLiveData()

    val topicListLiveData: SafeLiveData<List<String>> = SafeLiveData()

    /**
     * Only the finish callback acts by calling onReplyTimeout. Per-tick updates are ignored.
     */
    private val replyTimerCallback = object : CountDownTask.Callback {
        override fun countDownFinish(s: String?) {
            Logger.info(TAG, "startReplyTimer onCountdownFinish")
            onReplyTimeout()
        }

        override fun countDown(i: Int, s: String?) {}

        override fun countDownStart(s: String?) {
            Logger.info(TAG, "startReplyTimer countDownStart")
        }
    }

    private var isVIpPrivilegeVisible = true

    @MessageBinding
    fun handlerRelationShip(event: RelationShipEvent) {
        // Any relationship event re-queries the relation status. No uid filter is applied here.
        Logger.info(TAG, "handlerRelationShip event ${event.notice}")
        initRelationStatus()
    }

    override fun onCleared() {
        Logger.info(TAG, "onCleared:${this}")
        super.onCleared()
        // uidListLiveData is cleared before the jobs and the timer are cancelled.
        uidListLiveData.value = null
        replyTimer?.cancel()
        timerJob?.cancel()
        downloadJob?.cancel()
        isExclusiveRecommend = false
        val holder: ConfessionGiftMngrHolder? = ServiceLocator.find(IHomeService::class.java)
        holder?.clearConfessionData()
        // freeVideoFlag is left true once the view model is cleared.
        freeVideoFlag = true
        // Unregisters this instance from Sly so the @MessageBinding handlers stop after the view
        // model is cleared. This pairs with the registration in init.
        Sly.ﴯ(this)
    }

    @MessageBinding
    fun onFreePrizeEvent(event: FreePrizeEvent) {
        Logger.info(TAG, "onFreePrizeEvent")
        // Launched in viewModelScope, so the refresh is dropped if the view model is cleared
        // first.
        viewModelScope.launch(Dispatchers.ﶻ()) {
            ServiceLocator.find(IVideoChatService::class.java)?.fetchHasFreeVideoTime(targetUid)
            val repository = IMDataRepository
            // isInit is reset before queryUserFreeMsgNum runs, so the free-message count is
            // queried again for targetUid after a prize event.
            repository.mFreeMessageRepository.isInit = false
            repository.mFreeMessageRepository.queryUserFreeMsgNum(targetUid)
        }
    }

    @MessageBinding
    fun onUserInfoUpdateEvent(event: UserInfoUpdateEvent) {
        Logger.info(TAG, "UserInfoUpdateEvent ${event.uid}")
        // Updates for any other uid are ignored.
        if (event.uid == targetUid) {
            updateUser(IUserService.DataType.ALL_INFO)
        }
    }

    fun fetchProfileCardInfo() {
        // targetUid is read once, so the log line and the request use the same uid even if
        // targetUid changes before the callback.
        val uid = targetUid
        Logger.info(TAG, "fetchProfileCardInfo targetUid = $uid.")
        ServiceLocator.find(IUserService::class.java)?.fetchProfileCardInfo(uid) { resp: GirgirUser.GetTargetBusinessCardResp? ->
            businessCardLiveData.value = resp
        }
        TopicUtil.fetchTopicList()
        TopicUtil.fetchTopicConfig()
    }

    fun getNewUserMissionGroupInfo() {
        val req = SpfMission.GetNewUserMissionGroupInfoReq()
        val request = RpcRequest()
        request.setFunctionName("getNewUserMissionGroupInfo")
        request.setServerName("spfMission")
        request.setRequestData(req)
        GirGirRpcService.send(request, object : GirGirRpcService.CallBack<SpfMission.GetNewUserMissionGroupInfoResp> {
            override fun onMessageSuccess(response: ServiceResponse<SpfMission.GetNewUserMissionGroupInfoResp>) {
                val resp = response.data
                Logger.info(TAG, "getNewUserMissionGroupInfo success, result = $resp")
                // Only code 0 updates missionInfoData. A null group or a null mission list keeps
                // the previous value.
                if (resp.code == 0) {
                    resp.missionGroupInfo?.missionInfos?.let {
                        missionInfoData.value = it
                    }
                }
            }

            override fun onMessageFail(errorCode: ServiceFailResult, e: Exception?) {
                Logger.error(TAG, "getNewUserMissionGroupInfo error: $errorCode,msg = $e")
            }

            override fun get(): SpfMission.GetNewUserMissionGroupInfoResp {
                return SpfMission.GetNewUserMissionGroupInfoResp()
            }
        })
    }

    /**
     * Refreshes the session of an official user whose session is not yet marked official.
     */
    fun updateSessionIfNeeded() {
        // Does nothing when no session has been loaded yet. The update runs only for a userType of
        // 2 whose session still has isOfficial == 0.
        sessionLiveData.value?.let { value ->
            if (currentUser?.userType == 2 && value.session?.isOfficial == 0) {
                val uid = currentUser?.uid ?: 0L
                // A missing currentUser falls back to 0, which is skipped, so no update is issued
                // for uid 0.
                if (uid != 0L) {
                    Logger.info(TAG, "update official Session")
                    viewModelScope.launch(Dispatchers.ﶻ()) {
                        IMDataRepository.updateOfficialSession(uid)
                    }
                }
            }
        }
    }

    fun initData(from: Int) {
        // The empty-header message is keyed to targetUid, so targetUid must be set before initData
        // is called.
        val msg = Msg(targetUid)
        msg.msgType = MsgType.EMPTYHEADER
        emptyHeaderLiveData.value = MsgWithUser(msg, null)
        cardPurchasedLiveData.value = false
        loadSession()
        // These steps depend on the loaded User, so they run only in this callback, after
        // setCurrentUser. If the user never loads, none of them run.
        updateUser(IUserService.DataType.ALL_INFO) { it: User ->
            Logger.info("updateUser", "updateUser ${it.uid}")
            setCurrentUser(it)
            queryCouplesPrivilege()
            getIMActivities(true)
            refreshMissionInfo()
            refreshTopic()
            getCouplesData()
            getFlippedChatLive()
            refreshUnreadMsg()
            refreshSelectedUids()
        }
        initRelationStatus()
        queryImInterceptStatus()
        // The flipped-chat config is queried only when the app config value is exactly 1.
        // queryFlippedChat below always runs.
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) == 1) {
            queryFlippedChatConfig()
        }
        queryFlippedChat()
        loadImTopicList()
        queryHotTopic()
        ServiceLocator.find(IVideoChatService::class.java)?.fetchHasFreeVideoTime(targetUid)
        vipGuideConfig = AppConfigV2.getConfig(AppConfigKey.VIP_GUIDE_CONFIG, VipGuideConfig::class.java)
        ServiceLocator.find(IGameService::class.java)?.setCurrentEntrance(GameEntrance.IM_ENTRANCE)
        if (from == ChatFrom.HOME.value) {
            handleChatFromHome()
        }
        // Set on every call, so opening from any other source resets it to false.
        isExclusiveRecommend = from == ChatFrom.EXCLUSIVE_RECOMMEND.value
    }
}
