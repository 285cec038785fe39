/*
 * Runs one one-to-one chat page: targetUid names the other user, and the page sets it before
 * calling initData. initData loads the session, the history once per uid, and the other user. When
 * that user arrives, it starts a chain of follow-up queries whose results land in the many
 * SafeLiveData fields the page observes. Outgoing messages go through sendMsg, which tags and
 * reports each send. Server pushes come in as ChatEvent, are routed by function name in
 * handleFlippedChatNotice, and are dropped unless they concern targetUid. Once-a-day tips are
 * throttled with SharedPrefs keys that hold the own uid, and one-shot work uses per-instance
 * flags. The collector jobs started here are cancelled in onCleared.
 */
package com.dorvarex.girgir.im.ui.chat

import com.dorvarex.girgir.login.IUploadService
import account.AccountManager
import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.map
import cache.CacheManager
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.util.FreeSpaceMonitor
import com.dorvarex.girgir.im.data.event.VoucherExchangeClickEvent
import com.dorvarex.girgir.commonresource.util.getResources
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.kt.Event
import com.dorvarex.girgir.framework.kt.ValueWrapper
import com.dorvarex.girgir.framework.kt.麟
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.CountDownTask
import com.dorvarex.girgir.framework.util.DateUtils
import com.dorvarex.girgir.framework.util.DontProguardClass
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.framework.widget.paging.adapter.DifferData
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogScene
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogTab
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.yy.imagepicker.image.bean.ImageItem
import com.dorvarex.girgir.game.GameEntrance
import com.dorvarex.girgir.game.IGameService
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.api.ConfessionGiftMngrHolder
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.ChatCardRepository
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.AudioInfo
import com.dorvarex.girgir.im.data.entity.DynamicImgInfo
import com.dorvarex.girgir.im.data.entity.FlippedInviteInfo
import com.dorvarex.girgir.im.data.entity.IMGiftInfo
import com.dorvarex.girgir.im.data.entity.ImageInfo
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.MsgType
import com.dorvarex.girgir.im.data.entity.NoChatCardToastBean
import com.dorvarex.girgir.im.data.entity.Session
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.dorvarex.girgir.im.data.entity.TextInfo
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.entity.VideoInfo
import com.dorvarex.girgir.im.data.entity.VipGuideConfig
import com.dorvarex.girgir.im.data.entity.config.FreeVoucherTipsConfig
import com.dorvarex.girgir.im.data.entity.info.GuardInviteInfo
import com.dorvarex.girgir.im.data.event.FreePrizeEvent
import com.dorvarex.girgir.im.data.event.RelationShipEvent
import com.dorvarex.girgir.im.event.TopicRefreshEvent
import com.dorvarex.girgir.im.impl.IntimacyConfigRepository
import com.dorvarex.girgir.im.impl.InvisibleManager
import com.dorvarex.girgir.im.impl.InvisibleRepository
import com.dorvarex.girgir.im.impl.VipInfoRepository
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.HotTopicData
import com.dorvarex.girgir.im.util.TopicUtil
import com.dorvarex.girgir.im.util.span.ImTipMessages
import com.dorvarex.girgir.login.IBizSwitchService
import com.dorvarex.girgir.login.IRealIdentifySwitchVerify
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.profile.api.UserVipLevel
import com.dorvarex.girgir.revenue.api.charge.ChargeSource
import com.dorvarex.girgir.revenue.api.charge.IPayDiffService
import com.dorvarex.girgir.revenue.api.gift.IMGiftSvgaInfo
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RequestResult
import com.dorvarex.girgir.service.request.RpcRequest
import com.dorvarex.girgir.service.request.ServiceResult
import com.dorvarex.girgir.service.request.SignalCallBack
import com.duowan.voice.videochat.api.IVideoChatService
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.FindYouPrivilege.GetFlippedChatConfigResp
import com.girgir.proto.nano.FindYouPrivilege.QueryIntimateCornerReq
import com.girgir.proto.nano.FindYouPrivilege.QueryIntimateCornerResp
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirNotice.CustomizeImTopicV1
import com.girgir.proto.nano.GirgirNotice.UserIntimacy
import com.girgir.proto.nano.GirgirRcs
import com.girgir.proto.nano.GirgirRcs.QueryUserRelationAndBannedStatusResp
import com.girgir.proto.nano.GirgirUser
import com.girgir.proto.relation.nano.Guard
import com.girgir.proto.svc.notice.nano.Notice
import com.lorranex.turnover.gift.bean.GiftInfo
import com.syroren.im.Error
import com.yy.hiidostatis.defs.obj.Property
import com.yy.spf.proto.nano.SpfImdock
import com.yy.spf.proto.nano.SpfMission
import com.yy.spf.proto.nano.SpfMission.GetIntimateSpaceMissionsReq
import com.yy.spf.proto.nano.SpfMission.GetIntimateSpaceMissionsResp
import event.UserInfoUpdateEvent
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.勺
import kotlinx.coroutines.flow.ﵔ
import kotlinx.coroutines.launch
import kotlinx.coroutines.ufede
import kotlinx.coroutines.withContext
import log.Logger
import logging.KLog
import event.ChatEvent
import rpc.ServiceResponse
import service.ServiceLocator
import task.TaskRunner
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.service.api.ServiceFailResult
import tv.athena.util.SharedPrefs
import tv.athena.util.common.TimeUtils
import tv.athena.util.ufb88_2
import vip.SubType
import vip.VipHelper

/**
 * Every query, push filter and outgoing Msg reads targetUid when it runs, not when it was
 * scheduled. The page must call setTargetUid before initData, because until then targetUid is 0.
 */
class ChatBusinessViewModel : ViewModel() {

    companion object {
        const val TAG = "ChatBusinessViewModel"
        /**
         * 1s
         */
        private const val PER_TIME_INTERVAL = 1_000L
        /** The gift panel's channel for the chat. */
        private const val IM_GIFT_CHANNEL = 2058
        /**
         * This is 86,400,000 ms, held as an Int. checkVipExpireTips divides a Long millisecond gap
         * by it, so any part of a day is dropped: 2.5 days becomes 2.
         */
        private const val ONE_DAY = 1000*60*60*24
        /**
         * shouldShowBanner reads this key. closeBanner writes the same literal string.
         */
        private const val KEY_CLOSED_TIME = "close_banner_time"
    }

    /**
     * All the getters near the end of the class (getUid, currentTargetUid, currentUid,
     * getTargetUid) return this field.
     */
    var targetUid: Long = 0L

    /**
     * setCurrentUser sets this field together with user, but only after the first successful
     * updateUser inside initData. Until then it is null, and updateSessionIfNeeded does nothing.
     */
    var currentUser: User? = null

    /**
     * getNextUnreadList uses this flag to pick its source. When true it watches the intimate
     * unread list; when false it watches the plain unread session list.
     */
    var isChatOpen = false

    /**
     * Holds the collector started by getNextUnreadList. Each call cancels the previous job before
     * replacing it, and onCleared cancels it as well.
     */
    var downloadJob: Job? = null

    /**
     * Holds the gift collector started by getLatestUnReceivedGift. It is cancelled and replaced on
     * every call, and cancelled again in onCleared.
     */
    var timerJob: Job? = null

    /**
     * Created afresh by each startReplyTimer call. stopReplyTimer and onCleared cancel it, but
     * neither clears the reference.
     */
    var replyTimer: CountDownTask? = null

    /**
     * Only setHighPotential writes this flag. updateUser sets it for special-fate sessions.
     * runWithContext skips its callback while the flag is true.
     */
    var isBlocked = false

    var isVip = false

    var freeVoucherPending = false

    var isBlockedOrDestroyed = false

    var relationAndBannedStatus: GirgirRcs.QueryUserRelationAndBannedStatusResp? = null

    var guardInviteSent = false

    var refreshJob: Job? = null

    /**
     * initData reads this from app config. Before that it is null, and every guide check then
     * treats the feature as off or falls back to its default numbers.
     */
    var vipGuideConfig: VipGuideConfig? = null

    /**
     * initData sets this from its from code. While it is true, sendMsg stamps imBizType 9 on every
     * outgoing Msg. onCleared resets it.
     */
    public var isExclusiveRecommend = false

    /**
     * Acts as a one-shot latch for checkFreeVideoVoucher. Once it is true, no further voucher tip
     * is shown from this instance; onCleared also sets it.
     */
    var freeVideoFlag = false

    private var isGuardInviteGuideShowed = false

    private var httpMagicQueried = false

    private var lastSendTime: Long = 0

    /**
     * Decides which analytics event reportSendResult sends. isPrivileged and isSupportMode both
     * return this value.
     */
    var guardPanelLoading = false

    /**
     * Kotlin runs initializers in declaration order. Every property declared below this block is
     * still unset while it runs, so code added here must not touch userLiveData or the other later
     * fields.
     */
    init {
        Logger.info(TAG, "init:$this")
        loadGiftListCache()
        // 注册事件
        Sly.卵(this)
    }

    /**
     * Holds the other user, posted by updateUser. Gender and userType checks across the class read
     * it. It can be null until the first load finishes, or after a load that returned null.
     */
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

    /**
     * sendMsgReadGuide fills %s with the own uid. The key holds the time of the last day on which
     * counting started.
     */
    val msgReadGuideShowDateTimeKey = "MSG_READ_GUIDE_SHOW_DATETIME_%s"

    /**
     * The per-day show count for the read-receipt guide. It is reached only through chatMsgKey and
     * is reset to 1 at the first show of each new day.
     */
    val msgReadGuideShowTimeKey = "MSG_READ_GUIDE_SHOW_TIME_%s"

    /**
     * checkFreeVideoVoucher fills %s with the own uid. The key marks the day the voucher tip was
     * last shown.
     */
    val freeVoucherGuideShowDateTimeKey = "FREE_VOUCHER_GUIDE_SHOW_DATETIME_%s"

    /**
     * Set from the intercept-status response. reportSendResult clears it after the first
     * successful send, so the intercept timing event fires at most once per chat open.
     */
    var isInterceptOn: Boolean = false

    private var lastMsgData: SafeLiveData<MsgWithUser> = SafeLiveData()

    /**
     * initData fills this with a Msg of type EMPTYHEADER and no user. The page reads it through
     * getUnreceivedMsgLiveData.
     */
    private var emptyHeaderLiveData: SafeLiveData<MsgWithUser> = SafeLiveData()

    /**
     * initData resets this to false. It is exposed as followStatus.
     */
    private var cardPurchasedLiveData: SafeLiveData<Boolean> = SafeLiveData()

    /**
     * Fed by the send-count flow in getSessionSendMsgCount. Its null value is what lets that flow
     * start.
     */
    var countLiveData2: SafeLiveData<Int> = SafeLiveData()

    var messagePagesLiveData: SafeLiveData<PagingData<MsgWithUser>> = SafeLiveData()

    /**
     * Holds the receive uids of the next unread sessions. onCleared sets it back to null.
     */
    var uidListLiveData: SafeLiveData<List<Long>> = SafeLiveData()

    private var latestUnReceiveMsgLiveData: SafeLiveData<LatestUnReceiveMsg> = SafeLiveData()

    private val freeMsgStateLiveData: SafeLiveData<Boolean> = SafeLiveData()

    /**
     * The couples level. Written by snycUserCouplesPrivilege from rsp.level and by
     * handleCouplesPLevelChange from the pushed level.
     */
    val countLiveData = SafeLiveData<Int>()

    private var eventCountLiveData: SafeLiveData<Event<Int>> = SafeLiveData()

    private var entranceLiveData: SafeLiveData<Boolean> = SafeLiveData()

    private var isNoticeShownData: SafeLiveData<Boolean> = SafeLiveData()

    private val guardRelationLiveData: SafeLiveData<Guard.QueryGuardRelationResp> = SafeLiveData()

    val guardPanel = SafeLiveData<Guard.QueryGuardPanelResp>()

    val guardInfoLiveData: SafeLiveData<Guard.QueryTargetGuardMeInfoResp> = SafeLiveData()

    /**
     * Starts true. inviteGuard sets it false after a successful invite. initGuardRelation sets it
     * true again once a guard-relation answer arrives, and until then a second invite only toasts.
     */
    private var guardInviteReady = true

    val flippedChatLiveData: SafeLiveData<FindYouPrivilege.FlippedChat> = SafeLiveData()

    val topicListLiveData: SafeLiveData<List<String>> = SafeLiveData()

    /**
     * Only the finish callback does work: when the countdown ends, onReplyTimeout runs
     * checkVipMsgReadGuide. The per-tick callback is empty.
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

    /**
     * Re-runs initRelationStatus, which re-reads the block status, the relation and ban status,
     * and the invisible state for targetUid.
     */
    @MessageBinding
    fun handlerRelationShip(event: RelationShipEvent) {
        Logger.info(TAG, "handlerRelationShip event ${event.notice}")
        initRelationStatus()
    }

    /**
     * Cancels the reply timer and both collector jobs, clears uidListLiveData and the confession
     * data, and resets isExclusiveRecommend. It also sets freeVideoFlag, so no voucher tip can
     * start after this point.
     */
    override fun onCleared() {
        Logger.info(TAG, "onCleared:${this}")
        super.onCleared()
        uidListLiveData.value = null
        replyTimer?.cancel()
        timerJob?.cancel()
        downloadJob?.cancel()
        isExclusiveRecommend = false
        val holder: ConfessionGiftMngrHolder? = ServiceLocator.find(IHomeService::class.java)
        holder?.clearConfessionData()
        freeVideoFlag = true
        Sly.ﴯ(this)
    }

    /**
     * Rechecks free video time and then the free message count for targetUid. isInit is cleared
     * before queryUserFreeMsgNum runs.
     */
    @MessageBinding
    fun onFreePrizeEvent(event: FreePrizeEvent) {
        Logger.info(TAG, "onFreePrizeEvent")
        viewModelScope.launch(ufede.ﶻ()) {
            ServiceLocator.find(IVideoChatService::class.java)?.fetchHasFreeVideoTime(targetUid)
            val repository = IMDataRepository
            repository.mFreeMessageRepository.isInit = false
            repository.mFreeMessageRepository.queryUserFreeMsgNum(targetUid)
        }
    }

    /**
     * Only updates about targetUid trigger a full reload of the user. Events about anyone else are
     * only logged.
     */
    @MessageBinding
    fun onUserInfoUpdateEvent(event: UserInfoUpdateEvent) {
        Logger.info(TAG, "UserInfoUpdateEvent ${event.uid}")
        if (event.uid == targetUid) {
            updateUser(IUserService.DataType.ALL_INFO)
        }
    }

    /**
     * businessCardLiveData receives the response even when it is null. The topic list and topic
     * config are fetched alongside, without waiting for the card.
     */
    fun fetchProfileCardInfo() {
        val uid = targetUid
        Logger.info(TAG, "fetchProfileCardInfo targetUid = $uid.")
        ServiceLocator.find(IUserService::class.java)?.fetchProfileCardInfo(uid) { resp: GirgirUser.GetTargetBusinessCardResp? ->
            businessCardLiveData.value = resp
        }
        TopicUtil.fetchTopicList()
        TopicUtil.fetchTopicConfig()
    }

    /**
     * Fills missionInfoData only when code is 0 and the mission list is present. Any other
     * outcome, including failure, is only logged and leaves the old value in place.
     */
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
        // Does nothing until sessionLiveData has a value. It then updates the stored session only
        // for a userType 2 user whose session has isOfficial 0 and whose uid is not 0.
        sessionLiveData.value?.let { value ->
            if (currentUser?.userType == 2 && value.session?.isOfficial == 0) {
                val uid = currentUser?.uid ?: 0L
                if (uid != 0L) {
                    Logger.info(TAG, "update official Session")
                    viewModelScope.launch(ufede.ﶻ()) {
                        IMDataRepository.updateOfficialSession(uid)
                    }
                }
            }
        }
    }

    /**
     * The order matters. The empty header and the purchase flag are reset first, then the session
     * flow is started. Work that needs the other user is chained inside the updateUser callback,
     * while the remaining queries run right away and in parallel.
     */
    fun initData(from: Int) {
        val msg = Msg(targetUid)
        msg.msgType = MsgType.EMPTYHEADER
        emptyHeaderLiveData.value = MsgWithUser(msg, null)
        cardPurchasedLiveData.value = false
        loadSession()
        // A conversation's history comes from the server the first time its chat opens after a login.
        if (IMDataRepository.historyFetched.add(targetUid)) {
            // The history starts from an empty list and msgId 0, and is written through
            // insertHistory. A failure is only logged. The uid is already in historyFetched by
            // then, so later initData calls do not fetch it again.
            queryHistoryMsgs(ArrayList(), 0, 0L, IMDataRepository::insertHistory) { Logger.info(TAG, "queryHistoryMsgs failed $it") }
        }
        // setCurrentUser runs first so that user and currentUser are set before the chained calls
        // read them. If the user load fails, none of these calls run.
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
        // The flipped chat config is queried only when FLIPPED_CHAT_OPEN is 1. The flipped chat
        // itself, the topics and the free video time are always queried.
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) == 1) {
            queryFlippedChatConfig()
        }
        queryFlippedChat()
        loadImTopicList()
        queryHotTopic()
        ServiceLocator.find(IVideoChatService::class.java)?.fetchHasFreeVideoTime(targetUid)
        vipGuideConfig = AppConfigV2.getConfig(AppConfigKey.VIP_GUIDE_CONFIG, VipGuideConfig::class.java)
        ServiceLocator.find(IGameService::class.java)?.setCurrentEntrance(GameEntrance.IM_ENTRANCE)
        // Only chats opened from HOME query the matchmaker relation. isExclusiveRecommend is set
        // last, so any message sent during this call is not yet stamped.
        if (from == ChatFrom.HOME.value) {
            handleChatFromHome()
        }
        isExclusiveRecommend = from == ChatFrom.EXCLUSIVE_RECOMMEND.value
    }

    /**
     * Set to the entry time by queryImInterceptStatus during initData. reportSendResult turns it
     * into whole seconds spent in the chat.
     */
    private var enterTime = 0L

    /**
     * checkRelationBeforeAction passes this to verificationCounterpart. Its result decides whether
     * a checked action may run.
     */
    internal var userRelationStatus: GirgirRcs.QueryUserRelationAndBannedStatusResp? = null

    private var gameplayLoaded = false

    /**
     * Sends exactly one analytics event per send result. A null or non-zero errorCode counts as a
     * failure and ends the method right after that event.
     */
    fun reportSendResult(message: Msg, errorCode: Int?) {
        var inviteWay: String
        var businessResult: String
        if (guardPanelLoading) {
            // When guardPanelLoading is set, only the own user's type is reported: userType 1
            // becomes 1, 4 becomes 2, and anything else becomes 3.
            ServiceLocator.instance.get(IHiido::class.java)
                    ?.sendEvent("30901", "0005", "${when (getCurrentUserInfo()?.userType) {
                        1 -> {
                            1
                        }
                        4 -> {
                            2
                        }
                        else -> {
                            3
                        }
                    }}")
        } else {
            // Built as own gender, an underscore, then target gender. For example, genders 1 and 0
            // give "1_0", and an unknown side prints "null".
            inviteWay = "${getCurrentUserInfo()?.gender}" + "_" + "${userLiveData.value?.gender}"
            businessResult = if (errorCode == 0) {"1"} else {"2"}
            val event = Property().apply {
                this.putString("key1", message.recieveUid.toString())
                this.putString("key2", "${getInviteChatType()}")
                this.putString("key3", inviteWay)
                this.putString("key4", message.msgType.value)
                this.putString("key5", businessResult)
                // key6 carries the error code only for failed sends. key5 is "1" for errorCode 0
                // and "2" otherwise.
                if (errorCode != 0) this.putString("key6", errorCode?.toString())
                this.putString("key7", "2")
            }
            ServiceLocator.instance.get(IHiido::class.java)
                    ?.sendEvent("20603", "0002", event)
        }
        // A null errorCode also returns here, because null != 0.
        if (errorCode != 0) {return}
        // For example, a first successful send 90,500 ms after entering reports 90 seconds.
        // isInterceptOn is cleared first, so later sends skip this event.
        if (isInterceptOn && enterTime > 0L) {
            isInterceptOn = false
            ServiceLocator.instance.get(IHiido::class.java)
                    ?.sendEvent("20603", "0034"
                            , "${AccountManager.getUid()}"
                            , targetUid.toString()
                            , "${(System.currentTimeMillis() - enterTime) / 1000}")
        }
    }

    /**
     * 获取当前用户-目标用户的亲密度信息
     */
    fun loadUserIntimacy(): SafeLiveData<UserIntimacy> {
        // Loads only while intimacyData is still null. Later calls just return the same LiveData.
        // The user comes from userLiveData, or from the database if it is not loaded yet.
        if (intimacyData.value == null) {
            viewModelScope.launch(Dispatchers.IO) {
                val user = getUserLiveData().value
                    ?: IMDataRepository.getUser(getTargetUid())
                // A userType 2 user gets an empty intimacy that carries only targetUid. For anyone
                // else, if the repository map has no entry for targetUid, nothing is set and the
                // next call tries again.
                if (user?.userType == 2) {
                    withContext(Dispatchers.Main) {
                        vipIntimacyUpdate(false)
                    }
                } else {
                    (ChatRepository.getUserIntimacyMap(longArrayOf(getTargetUid()))?.get(getTargetUid()))?.let { intimacy ->
                        withContext(Dispatchers.Main) {
                            intimacyUpdate(false, intimacy)
                        }
                    }
                }
            }
        }
        return intimacyData
    }

    /**
     * 请求亲密空间任务
     */
    private suspend fun getIntimateSpaceMissions(): GetIntimateSpaceMissionsResp = suspendCoroutine { continuation ->
        Logger.i("ChatBusinessViewModel", "getIntimateSpaceMissions")
        // Suspends until the RPC answers, then resumes exactly once. A null result or an error
        // resumes with an empty response, so callers never receive null here.
        GirGirRpcService.request(RpcRequest().also { rpcRequest ->
            rpcRequest.setMethodName("getIntimateSpaceMissions")
            rpcRequest.setServiceName("spfMission")
            rpcRequest.setParam(GetIntimateSpaceMissionsReq().apply {
                targetUid = getTargetUid()
                uid = AccountManager.getUid()
            })
        }, object : SignalCallBack<GetIntimateSpaceMissionsResp> {
            override fun onSuccess(result: GetIntimateSpaceMissionsResp?) {
                Logger.i("ChatBusinessViewModel", "getIntimateSpaceMissions onSuccess")
                continuation.resume(result ?: GetIntimateSpaceMissionsResp())
            }

            override fun onError(code: Int, msg: String?) {
                continuation.resume(GetIntimateSpaceMissionsResp())
            }
        })
    }

    /**
     * 发送对话开场白-文字类型
     */
    private fun sendTemplateText(topic: CustomizeImTopicV1) {
        // An empty textTopic sends nothing and invokes neither callback. A successful remote send
        // toasts, then reports the topic with the current intimacy, or -1 if that is not loaded.
        if (topic.textTopic.isNotEmpty()) {
            val robot = Msg(targetUid).apply {
                setTextInfo(TextInfo(topic.textTopic))
                setFromTopic(true)
            }
            sendMsg(robot, true,
                    {
                        TopicUtil.reportSend(1, 1)
                        ToastUtil.show(R.string.topic_send_success)
                        TopicUtil.reportTopicSent(AccountManager.getUid(), getTargetUid(), topic.id, getUserIntimacyData().value?.intimacy ?: -1L)
                    }, {
                        Logger.e("ChatBusinessViewModel", "sendTemplate Text failed:${it.errorDetail?.message ?: ""}")
                        ToastUtil.show(R.string.topic_send_failure)
                    })
        }
    }

    /**
     * 发送对话开场白-语音类型
     */
    private fun sendTemplateAudio(topic: CustomizeImTopicV1) {
        // Same flow as the text template but with the audio URL and duration, and without a
        // success toast. An empty audioTopic sends nothing.
        if (topic.audioTopic.isNotEmpty()) {
            val robot = Msg(targetUid).apply {
                setAudioInfo(AudioInfo(topic.audioTopic, topic.audioDuration, true))
                setFromTopic(true)
            }
            sendMsg(robot, true,
                    {
                        TopicUtil.reportSend(1, 4)
                        TopicUtil.reportTopicSent(AccountManager.getUid(), getTargetUid(), topic.id, getUserIntimacyData().value?.intimacy ?: -1L)
                    }, {
                        Logger.e("ChatBusinessViewModel", "sendTemplate Audio failed:${it.errorDetail?.message ?: ""}")
                        ToastUtil.show(R.string.topic_send_failure)
                    })
        }
    }

    /**
     * Resumes with the server response on success and with null on error. fetchIntimateCorner and
     * queryIntimateLevelData therefore have to accept a null corner.
     */
    suspend fun queryIntimateCorner(): QueryIntimateCornerResp? {
        return suspendCoroutine{ continuation: Continuation<QueryIntimateCornerResp?> ->
            Logger.i("ChatBusinessViewModel", "queryIntimateCorner")
            GirGirRpcService.request(RpcRequest().also { rpcRequest ->
                rpcRequest.setMethodName("queryIntimateCorner")
                rpcRequest.setServiceName("findYouPrivilege")
                rpcRequest.setParam(QueryIntimateCornerReq().apply {
                    targetUid = getTargetUid()
                })
            }, object : SignalCallBack<QueryIntimateCornerResp> {
                override fun onSuccess(result: QueryIntimateCornerResp?) {
                    Logger.i("ChatBusinessViewModel", "queryIntimateCorner onSuccess, ${result}")
                    continuation.resume(result)
                }

                override fun onError(code: Int, msg: String?) {
                    Logger.i("ChatBusinessViewModel", "queryIntimateCorner errCode:$code, msg:$msg")
                    continuation.resume(null)
                }
            })
        }
    }

    /**
     * 发送模板消息
     * @param topicType 消息话题类型
     * @param topic 待发送数据
     */
    fun sendTemplate(topicType: Int, topic: CustomizeImTopicV1) {
        // topicType 1 is text, 2 audio, 3 picture and 4 video. Any other value is only logged.
        when (topicType) {
            1 -> sendTemplateText(topic)
            2 -> sendTemplateAudio(topic)
            3 -> sendTemplatePic(topic)
            4 -> sendTemplateVideo(topic)
            else -> Logger.w("ChatBusinessViewModel", "无法发送：$topicType")
        }
    }

    /**
     * 获取收信箱下一个未读对象
     */
    private fun getNextUnreadList(): SafeLiveData<List<Long>> {
        // A new call cancels the previous collector, so only the latest flow updates
        // uidListLiveData. The same LiveData is returned at once and fills in later.
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // The session comes from sessionLiveData when it is loaded, otherwise from the
                // database. An official session (isOfficial 1) stops the method before any flow
                // starts.
                val session: Session? = if (getSession().value != null) getSession().value?.session else IMDataRepository.getSessionByUid(getTargetUid())
                if (session?.isOfficial() == 1) {
                    Logger.i("ChatBusinessViewModel", "getNextUnreadUidList isOfficial return")
                    return@launch
                }
                // timeCollect measures the time from the start, or from the previous emission, to
                // each emission, for the log line. The source list depends on isChatOpen, and null
                // or empty lists are filtered out before collection.
                var timeCollect = System.currentTimeMillis()
                (if (isChatOpen) IMDataRepository.getNextUnreadIntimateUnreadSessionList(isGiftReceived(), getTargetUid()) else IMDataRepository.getNextUnreadSessionList(getTargetUid()))?.filterNotNull()?.filter {
                    it.isNotEmpty()
                }?.collectLatest {
                    Logger.i("ChatBusinessViewModel", "getNextUnreadUidList collector = $it, cost = ${System.currentTimeMillis() - timeCollect}")
                    timeCollect = System.currentTimeMillis()
                    // Only the receive uid of each unread entry is kept, in list order.
                    uidListLiveData.set(it.map { unread -> unread.recieveUid })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return uidListLiveData
    }

    /**
     * setCurrentUser sets this to the same object as currentUser. sendFreeMessageTipNeed and
     * checkFreeVideoVoucher check its userType.
     */
    var user: User? = null

    /**
     * Latches sendFreeMessageTipNeed. Once it is set, later calls return at once.
     */
    var freeMsgTipSent = false

    private var isReaded = false

    var isSessionShowGuide = false
        private set

    var startTime: Long = 0L

    /**
     * While false, checkGiftLockStatus answers false without asking IFollowService. That happens
     * only after its gender checks have passed.
     */
    var giftLockEnabled = false

    /**
     * Ignored unless FLIPPED_CHAT_OPEN is 1 and the pushed intimacy is for targetUid. A matching
     * push replaces intimacyData and the repository cache entry.
     */
    fun onUserIntimacyUnticast(event: ChatEvent) {
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) != 1) {
            return
        }

        val rsp = GirgirNotice.UpdateUserIntimacyUnicast.parseFrom(event.payload)

        if (rsp != null &&
            rsp.userIntimacy.targetUid == getUid()
        ) {
            Logger.info(TAG, "updateUserIntimacyUnicast, rsp:$rsp")
            getUserIntimacyData().value = rsp.userIntimacy

            /**
             * 更新IntimacyCache的值
             */
            rsp.userIntimacy?.let { userIntimacy ->
                val intimacy = userIntimacy.intimacy

                // The key is own uid, a dash, then target uid. For example, 100 and 200 give
                // "100-200", the same form intimacyUpdate writes.
                val key = "${AccountManager.getMyUid()}-${getUid()}"

                ChatRepository.userIntimacyCache[key] = intimacy
            }
        }
    }

    /**
     * Runs only for users without the SENIOR level and when msg_read_guide_enable is true.
     * Otherwise no timer starts and any running one keeps going.
     */
    fun startReplyTimer() {

        if (!VipHelper.hasVipLevel(UserVipLevel.SENIOR) && vipGuideConfig?.msg_read_guide_enable == true
        ) {
            stopReplyTimer()

            Logger.info(TAG, "startReplyTimer " + vipGuideConfig?.msg_read_guide_time_second)

            // Any running timer is stopped before this replacement. It counts
            // msg_read_guide_time_second seconds, 120 by default, in 1,000 ms steps, and on finish
            // replyTimerCallback checks the read guide.
            replyTimer = CountDownTask(
                    vipGuideConfig?.msg_read_guide_time_second ?: 120,
                    PER_TIME_INTERVAL
            ).apply {

                addCountDownTimerCallback(replyTimerCallback)
            }
            replyTimer?.start()
        }
    }

    /**
     * 发送免费消息提示
     */
    fun sendFreeMessageTipNeed() {
        // Runs at most once per instance. It needs user to be set, a user whose type is not 2, and
        // intimacy already loaded; if any of these is missing, the latch stays open for a later
        // call.
        if (freeMsgTipSent) {
            return
        }
        user?.let { user ->
            if (user.userType != 2 && getUserIntimacyData().value != null) {
                freeMsgTipSent = true
                viewModelScope.launch(Dispatchers.IO) {
                    IMDataRepository.mFreeMessageRepository.queryUserFreeMsgNum(getUid())
                }
            }
        }
    }

    /**
     * 查询cp关系状态
     */
    fun snycUserCouplesPrivilege(): SafeLiveData<FindYouPrivilege.QueryUserCouplesPResp> {
        // Proceeds only when the answer has code 0 and a pInfoMap. It then applies the privileges
        // to the own profile and to the target user, and publishes the couples level. Any other
        // answer sets the couples LiveData to null.
        ChatRepository.queryUserCouplesPrivilege(targetUid) { rsp ->
            if (rsp != null && rsp.code == 0 && rsp.pInfoMap != null) {
                ServiceLocator.getService(IUserService::class.java)?.let { service ->
                    service.getCurrentUserInfo()?.let { it ->
                        val userpInfo = rsp.pInfoMap.get(it.uid)
                        // The own profile's avatar frame and bubble come from the entry under the
                        // own uid. An absent entry sets both to an empty string.
                        val pInfoList = userpInfo?.pInfoList
                        var avatar = ""
                        var chatBubble = ""
                        // If several entries share a type, the last one wins. A type that never
                        // appears stays as "".
                        pInfoList?.forEach {
                            when (it.pType) {
                                //cp头像框
                                1 -> avatar = it.icon
                                //cp气泡框
                                2 -> chatBubble = it.icon
                            }
                        }
                        service.updatePrivilegeInfo(it.uid, chatBubble, avatar)
                        Logger.info(TAG, "chatBubble = $chatBubble , avatar = $avatar")
                    }
                }

                // For the target user the same extraction is applied to their own entry of
                // pInfoMap.
                val user: User? = getUserLiveData().value;
                user?.let { it ->
                    val oldPrivilegeAvatar = it.privilegeAvatar
                    val oldPrivilegeBubble = it.privilegeBubble
                    val userpInfo = rsp.pInfoMap.get(it.uid)
                    val pInfoList = userpInfo?.pInfoList
                    var avatar = ""
                    var chatBubble = ""
                    pInfoList?.forEach {
                        when (it.pType) {
                            //cp头像框
                            1 -> avatar = it.icon
                            //cp气泡框
                            2 -> chatBubble = it.icon
                        }
                    }
                    it.privilegeAvatar = avatar
                    it.privilegeBubble = chatBubble
                    //cp头像框或者气泡框有变更，刷新一次本地数据库，同时刷新通知UI
                    if (oldPrivilegeAvatar != it.privilegeAvatar
                            || oldPrivilegeBubble != it.privilegeBubble) {
                        // The database write and the LiveData update happen only when the avatar
                        // frame or the bubble changed. An unchanged answer causes no user refresh.
                        Logger.info(TAG, "update user privilege avatar = ${it.privilegeAvatar}, privilege bubble = ${it.privilegeBubble}")
                        IMDataRepository.insertUser(it)
                        getUserLiveData().value = it
                    }
                }
                getCountLiveData().value = rsp.level
                getCouplesLiveData().value = rsp
            } else {
                // Failure clears coupleInfoLiveData but leaves countLiveData at its old level.
                getCouplesLiveData().value = null

            }
        }
        return coupleInfoLiveData
    }

    /**
     * 此操作是否需要校验关注关系
     */
    fun checkRelationBeforeAction(activity: Context?, needCheckRelation: Boolean, action: (() -> Unit)?) {
        // If a free message to targetUid remains, the action runs at once and the free count is
        // queried again. No relation check is done in that case.
        if (canSendFreeMsg()) {
            showFlippedChatNotice(activity, action)
        } else {
            // The action runs when no check is asked for, or when verificationCounterpart on
            // userRelationStatus is not true. A null answer from the service counts as not true.
            if (!needCheckRelation || !BooleanUtil.isTrue(ServiceLocator.getService(IFollowService::class.java)?.verificationCounterpart(userRelationStatus))) {
                action?.invoke()
            }
        }
    }

    @JvmName("loadSessionData")
    fun getSession(): SafeLiveData<SessionWithUsers> {
        // Once the session has a value, the same LiveData is returned without starting another
        // flow.
        if (sessionLiveData.value != null) {
            return sessionLiveData
        }
        // Each distinct session emitted for targetUid is posted, so the value arrives on the main
        // thread later, not during this call.
        viewModelScope.launch(Dispatchers.IO) {
            IMDataRepository.getSessionFlowByUid(getUid())
                ?.distinctUntilChanged()
                ?.collectLatest {
                    sessionLiveData.postValue(it)
                }
        }
        return sessionLiveData
    }

    fun queryMatchMakerRelation() {
        val uid = targetUid
        viewModelScope.launch(Dispatchers.IO) {
            ChatRepository.queryMatchMakerRelation(uid)
        }
    }

    /**
     * Returns the gift service's cached map when it is present and non-empty. Otherwise it returns
     * a new empty map, so getGiftInfo and inviteGuard find nothing.
     */
    fun getGiftInfoMap(): Map<Int, GiftInfo> {
        return if (ServiceLocator.getService(IIMChatService::class.java)?.imCacheGiftListMap?.isEmpty() == false) {
            ServiceLocator.getService(IIMChatService::class.java)?.imCacheGiftListMap as MutableMap<Int, GiftInfo>
        } else mutableMapOf()
    }

    /**
     * With a free message left, this only queries the free count again. Without one, it goes to
     * runWithContext without a callback.
     */
    fun handleChatClick(activity: Context) {
        if (canSendFreeMsg()) {
            showFlippedChatNotice(activity)
        } else {
            runWithContext(activity)
        }
    }

    fun sendTemplatePic(v: GirgirNotice.CustomizeImTopicV1) {
        // An empty picTopic sends nothing. The topic URL is used for both image fields, together
        // with the topic's width and height.
        if (v.picTopic.isNotEmpty()) {
            val message = Msg(targetUid).apply {
                imageInfo = ImageInfo(v.picTopic, v.picTopic, v.picWidth, v.picHeight)
                isFromTopic = true
            }

            // On success the topic is reported with own uid, target uid, topic id and current
            // intimacy, or -1 if that is not loaded.
            sendMsg(message, true, {
                TopicUtil.reportClick(1, 2)
                TopicUtil.reportSend(
                    AccountManager.getMyUid(),
                    getUid(),
                    v.id,
                    getUserIntimacyData().value?.intimacy ?: -1L
                )
            }, { e ->
            })
        }
    }

    // 亲密关系任务进度
    var missionProgress = SafeLiveData<SpfMission.MissionProgressMsg>()

    /**
     * checkVipExpireTips fills %s with the own uid. This key marks the last day the before-expiry
     * tip was inserted.
     */
    private val beforeExpireTipFormat: String = "flipped_before_expire_tips_%s"

    private val afterExpireTipFormat = "flipped_after_expire_tips_%s"

    var isFreeVideoChecked = false

    var isSpecialFateSend = false

    private var latestUnReceiveMsg = SafeLiveData<LatestUnReceiveMsg>()

    var blockStatus = SafeLiveData<Boolean>()

    var invisibleStatus = SafeLiveData<Boolean>()

    var gameplayList = SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>()

    var activityList = SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>()

    /**
     * The tip is sent at most once per 7 days per pair, tracked in CacheManager. If the user is
     * not loaded yet, it is loaded first, and nothing is sent or stored when that load fails.
     */
    fun sendIntimateExpiredMsg() {
        /*
            发完关系解除提示后 7 天之内不再提醒
         */

        // 上次发送关系解除提示的时间
        val expiredNotice = CacheManager.instance?.getLong("flipped_chat_expire$targetUid${AccountManager.getUid()}") ?: 0L
        // nowTime is the service's current time, captured once. It is the value stored as the last
        // send time, even when sending waits for the user load.
        val nowTime = ServiceLocator.find(IUserService::class.java)!!.getNowTime()

        // The window is 604,800,000 ms. For example, a tip stored 6 days ago blocks this one, and
        // one stored 8 days ago lets it through.
        if (ServiceLocator.find(IUserService::class.java)!!.getNowTime() - expiredNotice < 7L * 24L * 60L * 60L * 1000L) {
            return
        }

        // 用户数据为空时先加载用户数据
        if (userLiveData.value == null) {
            loadUserData {
                val infoEntity = Msg(targetUid)
                // When the own user's gender is 1, the expired tip is sent; any other gender gets
                // the invite tip. Both use the target's nickname, or "".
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

    /**
     * Only notices whose operator is targetUid refresh the relation and ban status. All others are
     * logged and dropped.
     */
    fun onUserRelationChangeNotice(chatEvent: ChatEvent) {
        val notice = Notice.UserRelationChangeSendUniCast.parseFrom(chatEvent.payload)
        Logger.i(TAG, "UserRelationChangeSendUniCast $notice")
        if (notice != null && notice.operatorUid == targetUid) {
            queryUserRelationAndBannedStatus()
        }
    }

    /**
     * Ignored unless FLIPPED_CHAT_OPEN is 1. Only progress for targetUid updates
     * missionProgressLiveData; progress about other users is only logged.
     */
    fun onFlippedMissionProgressNotice(chatEvent: ChatEvent) {
        if(AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) != 1) return
        Logger.i(TAG, "flippedMissionProcessUpdateNotice")
        val notice = SpfMission.FlippedMissionProcessUpdateNotice.parseFrom(chatEvent.payload)
        notice?.let {
            Logger.i(TAG, "flippedMissionProcessUpdateNotice $it")
            if(it.secondTargetId == targetUid) {
                missionProgressLiveData.value = it.progressMsg
                val details = it.progressMsg?.missionDetailProgressMsgList
                if(it.progressMsg != null && details != null && details.isNotEmpty()) {
                    // Only the first mission detail is checked. When its score equals its target
                    // score, for example 5 of 5, a local system message with the reward amount is
                    // added.
                    val detail = details[0]
                    if(detail != null && detail.missionScore == detail.missionTargetScore) {
                        val msg = Msg(targetUid)
                        msg.systemMsgInfo = SystemMsgInfo(
                            content = getResources().getString(R.string.im_intimate_progress_tip2, missionProgressLiveData.value?.missionRewardMsg?.rewardNum)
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

    /**
     * Makes two independent checks against the VIP expiry time. Each one inserts at most one tip
     * per calendar day, and each has its own SharedPrefs key.
     */
    private fun checkVipExpireTips(expireTime: Long, isNormalVip: Boolean) {
        val eTime = expireTime
        val currentTime = System.currentTimeMillis()
        Logger.i(TAG, "checkVipExpireTips isNormalVip:$isNormalVip expireTime:$expireTime currentTime:$currentTime")

        if (vipGuideConfig?.vip_before_expire_tips_enable == true) {
            // The configured window is in days and defaults to 3.
            var daysBeforeExpire = (vipGuideConfig?.vip_before_expire_tips_day ?: 3)
            if (currentTime < eTime) {
                // With expiry 2.5 days ahead this gives 2, which is below 3, so the tip is due. At
                // exactly 3 days ahead it gives 3, so nothing is inserted.
                val currentDaysBeforeExpire = (eTime - currentTime) / ONE_DAY
                Logger.d(TAG, "checkVipExpireTips 未过期，距离过期还有 $currentDaysBeforeExpire 天, 配置:$daysBeforeExpire 天")
                if (currentDaysBeforeExpire < daysBeforeExpire) {
                    // The key is stored only after the tip is queued. A second call on the same
                    // day finds isSameDay true and skips.
                    val key = beforeExpireTipFormat.format(AccountManager.getUid().toString())
                    val lastTime = SharedPrefs.prefs().getLong(key, 0L)
                    val isSameDay = DateUtils.isSameDay(lastTime, currentTime)
                    Logger.d(TAG, "checkVipExpireTips isSameDay:$isSameDay")
                    if (!isSameDay) {
                        val msg = Msg(targetUid)
                        val systemMsgInfo = SystemMsgInfo()
                        val dateStr = TimeUtils.format(eTime, SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()))
                        systemMsgInfo.richTextContent = ImTipMessages.vipExpiringTip(dateStr, (if (isNormalVip) UserVipLevel.NORMAL else UserVipLevel.SENIOR).level)
                        msg.systemMsgInfo = systemMsgInfo
                        IMDataRepository.sendMsg(msg, sucessCallback = { })
                        ServiceLocator.find(IHiido::class.java)?.sendEvent("58005", "0001")
                        SharedPrefs.prefs().putLong(key, currentTime)
                    }
                }
            }
        }

        // Mirrors the before-expiry check with afterExpireTipFormat. It applies only once expiry
        // has passed.
        if (vipGuideConfig?.vip_after_expire_tips_enable == true) {
            var daysAfterExpire = (vipGuideConfig?.vip_after_expire_tips_day ?: 3)
            if (currentTime > eTime) {
                // For example, 26 hours after expiry gives 1 day, below a window of 3, so the
                // expired tip is inserted.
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
                        systemMsgInfo.richTextContent = ImTipMessages.vipExpiredTip((if (isNormalVip) UserVipLevel.NORMAL else UserVipLevel.SENIOR).level)
                        msg.systemMsgInfo = systemMsgInfo
                        IMDataRepository.sendMsg(msg, sucessCallback = { })
                        ServiceLocator.find(IHiido::class.java)?.sendEvent("58006", "0001")
                        SharedPrefs.prefs().putLong(key, currentTime)
                    }
                }
            }
        }
    }

    /**
     * Only a current user with gender 0 queries the topic list, with page 1 and
     * IM_TOPICLIST_MAXNUM as the size.
     */
    fun loadImTopicList() {
        val user = getCurrentUserInfo()
        if (user?.gender == 0) {
            ChatRepository.queryAllImTopicListV2(1, AppConfigV2.getInt(AppConfigKey.IM_TOPICLIST_MAXNUM))
        }
    }

    /**
     * The stored close time starts the cooldown that shouldShowBanner checks.
     */
    fun closeBanner() {
        val time = System.currentTimeMillis()
        SharedPrefs.instance().putLong("close_banner_time", time)
    }

    val stringListLiveData = SafeLiveData<List<String>>()

    /**
     * blockStatus is replaced with the LiveData object from IFollowService, so anything observing
     * the earlier object must observe blockStatus again after this call. invisibleStatus first
     * gets the local value and is posted again after the server query.
     */
    fun initRelationStatus() {
        blockStatus = ServiceLocator.find(IFollowService::class.java)!!.getBlockStatusData(targetUid)
        queryUserRelationAndBannedStatus()
        invisibleStatus.value = InvisibleManager.isInvisible(targetUid)
        viewModelScope.launch(Dispatchers.IO) {
            InvisibleRepository.queryInvisibleStatus(listOf(targetUid))
            invisibleStatus.postValue(InvisibleManager.isInvisible(targetUid))
        }
    }

    /**
     * Every outgoing message passes through here. It is stamped for exclusive recommend and
     * special fate, then reportSendResult runs before the caller's callbacks on both success and
     * failure.
     */
    fun sendMsg(
        msg: Msg,
        isRemote: Boolean? = null,
        sucessCallback: ((Msg) -> Unit)? = null,
        failCallback: ((com.syroren.im.Error) -> Unit)? = null
    ) {
        Logger.i(TAG, "isExclusiveRecommend:$isExclusiveRecommend sendMsg msg isRemote$isRemote")
        if (isExclusiveRecommend) {
            msg.imBizType = 9
        }
        msg.specialFateSend = isSpecialFateSend
        IMDataRepository.sendMsg(msg, isRemote, {
            reportSendResult(msg, 0)
            // The success callback gets the returned message, or the original msg when the
            // repository passes back null.
            sucessCallback?.invoke(it ?: msg)
        }, { error: com.syroren.im.Error, _: Msg? ->
            reportSendResult(msg, error.code)
            failCallback?.invoke(error)
        })
    }

    var canRefresh = true

    /**
     * Ignored unless FLIPPED_CHAT_OPEN is 1. A notice whose flippedChat names neither targetUid
     * nor the own uid is dropped after logging.
     */
    fun handleOpenFlippedChatNotice(data: ChatEvent) {
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) != 1) return
        Logger.info(TAG, "openFlippedChatNotice")
        val openFlippedChatNotice = FindYouPrivilege.OpenFlippedChatNotice.parseFrom(data.getData())
        openFlippedChatNotice?.let { notice ->
            Logger.info(TAG, "openFlippedChatNotice $notice")
            // A match publishes the chat, syncs the session's isFlipped column, and sends the SVGA
            // info out through Sly.
            if (notice.flippedChat?.targetUid == currentTargetUid() || notice.flippedChat?.targetUid == getCurrentUserInfo()?.uid) {
                getFlippedChatLiveData().value = notice.flippedChat
                updateFlippedChat(notice.flippedChat)
                Sly.滑(
                    IMGiftSvgaInfo(
                        isSvgaUrlShow = true,
                        svgaUrl = notice.svgaUrl
                    )
                )
                // Only when the target user's gender is 1 are the reward system message and a
                // config refresh added. Mission progress is refreshed in every case.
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
                // For openType 0 the opening text is sent first. The dynamic image is sent only
                // from that send's success callback, so a failed text send drops the image too.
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

    /**
     * Shows a dialog with the failure text, a confirm button and a close button.
     */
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

    /**
     * An empty videoTopic sends nothing. The video URL fills both URL fields, next to the cover
     * and size.
     */
    fun sendTemplateVideo(v: GirgirNotice.CustomizeImTopicV1) {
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

    /**
     * Cancels the previous pager collection first. The pager flow is cached in viewModelScope, and
     * the lambda writes each PagingData it receives to messagePagesLiveData.
     */
    fun getMsgList(): SafeLiveData<PagingData<MsgWithUser>> {
        guideJob?.cancel()
        guideJob = viewModelScope.launch {
            IMDataRepository.getMsgsPagerByUid(currentTargetUid())
                ?.cachedIn(viewModelScope)
                ?.勺()
                ?.ﵔ { value ->
                    messagePagesLiveData.value = value
                }
        }
        return messagePagesLiveData
    }

    /**
     * Works only while the read guide is enabled and the session is loaded. It then considers the
     * session's last message alone.
     */
    fun checkVipMsgReadGuide() {
        if (vipGuideConfig?.msg_read_guide_enable == true) {
            sessionLiveData.value?.let { sessionWithUsers ->
                Logger.debug(TAG, "checkVipMsgReadGuide lastMsg ${sessionWithUsers.lastMsg}")
                // That last message must be the own user's, in SUCCESS state, and of a
                // withdrawable type. Incoming messages and failed sends never start the guide.
                sessionWithUsers.lastMsg?.let { msg ->
                    if (msg.senderUid == AccountManager.getMyUid()
                        && msg.status == MsgStatus.SUCCESS
                        && IMDataRepository.canWithdrawTypeArray.contains(msg.msgType)){
                        val sendTime = msg.insertTime
                        val configSecond = vipGuideConfig?.msg_read_guide_time_second ?: 120
                        Logger.debug(TAG,"checkVipMsgReadGuide sendTime:${sendTime} configSecond:${configSecond}")
                        // With the default 120 seconds the limit is 120,000 ms. A message sent 121
                        // s ago with no newer message qualifies.
                        if (System.currentTimeMillis() - sendTime > configSecond*1000){
                            Logger.info(TAG,"大于${configSecond}未收到回复")
                            sendMsgReadGuide()
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignored unless FLIPPED_CHAT_OPEN is 1. Only unlocks for targetUid are published and followed
     * by a couples privilege refresh.
     */
    fun handleUnLockCouplesPUniCast(data: ChatEvent) {
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) != 1) return
        val unLockCouplesPUniCast = GirgirNotice.UnLockCouplesPUniCast.parseFrom(data.getData())
        unLockCouplesPUniCast?.let {
            Logger.info(TAG, "unLockCouplesPUniCast $unLockCouplesPUniCast currentTargetUid:${currentTargetUid()}")
            if (unLockCouplesPUniCast.targetUid == currentTargetUid()) {
                getUnlockCouplesLiveData().value = unLockCouplesPUniCast
                queryCouplesPrivilege()
            }
        }
    }

    /**
     * The callback writes missionProgressLiveData, which is the object returned here, so callers
     * observe the result when it lands.
     */
    fun getFlippedMissionProgressInfo(): SafeLiveData<SpfMission.MissionProgressMsg> {
        ChatRepository.getFlippedMissionProgressInfo(targetUid) { missionProgress ->
            getMissionProgress().value = missionProgress
        }
        return missionProgressLiveData
    }

    /**
     * The level is published only when either side of the notice is targetUid. The couples
     * privilege is re-queried for every notice, matching or not.
     */
    fun handleCouplesPLevelChange(data: ChatEvent) {
        val couplesPLevelChangeUniCast =
            GirgirNotice.CouplesPLevelChangeUniCast.parseFrom(data.getData())
        Logger.info(TAG, "couplesPLevelChangeUniCast $couplesPLevelChangeUniCast")
        couplesPLevelChangeUniCast?.let {
            if (it.uid == currentTargetUid() || it.targetUid == currentTargetUid()) {
                // The pushed level is converted to Int for countLiveData.
                getCountLiveData().value = it.level.toInt()
            }
        }
        queryCouplesPrivilege()
    }

    /**
     * Game type 2 fills activityListLiveData. A failed or non-zero answer sets an empty list
     * rather than null.
     */
    fun queryIMGames(): SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>> {
        ChatRepository.queryIMGames(2) { imGameInfo ->
            if (imGameInfo != null && imGameInfo.code == 0) {
                getActivityLiveData().value = imGameInfo.details.麟()
            } else {
                getActivityLiveData().value = ArrayList()
            }
        }
        return activityListLiveData
    }

    /**
     * Game type 1 fills gameplayListLiveData, but only when fetch is true. Otherwise this returns
     * the current value unchanged.
     */
    fun queryIMActivities(fetch: Boolean): SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>> {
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

    /**
     * The callback always runs. It runs right away when the user is loaded, otherwise after the
     * database read has set userLiveData, even when that read gives null.
     */
    fun userInfoCheck(callback: (() -> Unit)?) {
        if (userLiveData.value != null) {
            callback?.invoke()
        } else {
            Logger.warn(TAG, "userData is null")
            viewModelScope.launch {
                getUserData().setValue(IMDataRepository.getUser(currentUid))
                callback?.invoke()
            }
        }
    }

    /**
     * The two requests run one after the other, not in parallel. resp1 can be null, and resp2 is
     * always non-null.
     */
    suspend fun queryIntimateLevelData(): IntimateCorner {
        val intimateCorner = fetchIntimateCorner()
        val missions = fetchIntimateSpaceMissions()
        return IntimateCorner(currentUid, intimateCorner, missions)
    }

    /**
     * Counts the shows per day. The first call of a new day stores the time, resets the count to 1
     * and shows. Later calls on the same day show only while the count is below
     * msg_read_guide_show_time_per_day.
     */
    fun sendMsgReadGuide() {
        var showTime   = true
        val format     = String.format(msgReadGuideShowDateTimeKey, AccountManager.getUid().toString())
        val lastShowTime = SharedPrefs.instance.getLong(format, 0)
        val currentTime  = System.currentTimeMillis()
        val isSameDay  = DateUtils.isSameDay(lastShowTime, currentTime)
        val showTimeKey = String.format(chatMsgKey, AccountManager.getUid().toString())
        // 新的一天重新计数，同一天内按配置的次数上限展示
        if (!isSameDay) {
            SharedPrefs.instance.putLong(format, currentTime)
            SharedPrefs.instance.putLong(showTimeKey, 1)
        } else {
            val showTimeVal = SharedPrefs.instance.getLong(showTimeKey, 0L)
            Logger.info(TAG, "sendMsgReadGuide showTime:$showTimeVal")
            // With a limit of 2: the first call of the day stores 1, the second raises it to 2,
            // and the third is blocked. When the config is missing the limit is -1, so only the
            // first call of each day shows.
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
            systemMsgInfo.richTextContent = ImTipMessages.messageReadReceiptTip
            msg.setSystemMsgInfo(systemMsgInfo)
            IMDataRepository.sendMsg(msg, sucessCallback = { })
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("58002", "0001")
        }
    }

    /**
     * sendMsgReadGuide formats the per-day show count key through this alias.
     */
    internal val chatMsgKey: String = msgReadGuideShowTimeKey

    /**
     * Answers through callback. With a loaded current user, a userType 4 of gender 0, or a target
     * whose gender differs from the own one, gives false. Otherwise giftLockEnabled and then the
     * server decide.
     */
    fun checkGiftLockStatus(callback: ((Boolean) -> Unit)?) {
        val targetUserInfo = getCurrentUserInfo()
        if (targetUserInfo != null) {
            // This first check is on the own user's userType and gender.
            if (targetUserInfo.userType == 4 && targetUserInfo.gender == 0) {
                callback?.invoke(false)
                return
            }
            // Compares the target user's gender with the own one. A target not loaded yet also
            // counts as different, so the answer is false.
            val User = getUserData().value
            if (User?.getGender() != targetUserInfo.gender) {
                callback?.invoke(false)
                return
            }
        }
        if (!giftLockEnabled) {
            callback?.invoke(giftLockEnabled)
            return
        }
        val iFollowService = ServiceLocator.getService(IFollowService::class.java)
        // The server result is stored through setFreeTrial and then read back through
        // getVideoEnabled, so the callback receives that same value. A failed request gives false.
        iFollowService?.getGiftLockStatusData(AccountManager.getUid(), targetUid, object : IDataCallback<Boolean> {
            override fun onDataLoaded(result: Boolean) {
                val tag = TAG
                Logger.info(tag, "getGiftLockStatusData result = $result")
                setFreeTrial(result)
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
    fun openFlippedChat(callback: ((Boolean) -> Unit)?) {
        var realIdentifySwitchVerify: IRealIdentifySwitchVerify? = null
        val iBizSwitchService = ServiceLocator.getService(IBizSwitchService::class.java)
        if (iBizSwitchService != null) {
            realIdentifySwitchVerify = iBizSwitchService.createRealIdentifySwitchVerify()
        }
        // The completion callback is set before startVerify so a fast result is not missed. It
        // drops the captured verifier reference once a code arrives; a passed check asks the server
        // to open the chat, whose refusal is toasted. With no IBizSwitchService nothing starts and callback is never invoked.
        realIdentifySwitchVerify?.setVerifyCompleteCallback { code ->
            realIdentifySwitchVerify = null
            if (code) ChatRepository.openFlippedChat(targetUid) { resp, message ->
                if (resp == null) ToastUtil.toast(message)
                callback?.invoke(resp != null)
            } else callback?.invoke(false)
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
        // The subscription result goes to subscribeMemberCallback, which stores it in isVip.
        // Failure is only logged.
        iPayDiffService?.subscribeMember(activity, ChargeSource.ROOM_CHARGE, from, subscribeMemberCallback(), 1, indexName)
    }

    /**
     * 同步本地会话的闪聊状态
     */
    fun updateFlippedChat(flippedChat: FindYouPrivilege.FlippedChat?) {
        // Runs only when FLIPPED_CHAT_OPEN is 1. The isFlipped column is written only when the
        // stored value differs from the new one.
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) == 1) {
            // A chat counts as flipped while its endTime is after the service's current time. A
            // null chat or endTime 0 gives false.
            val isFlipped = (flippedChat?.endTime ?: 0L) > ServiceLocator.getService(IUserService::class.java)!!.getNowTime()
            viewModelScope.launch(Dispatchers.IO) {
                IMDataRepository.getSessionByUid(currentUid)?.let {
                    Logger.info(TAG, "updateFlippedChat uid:${it.getSessionUid()} localisFlipped:${it.isFlipped()} isFlipped:$isFlipped")
                    if (it.isFlipped() != isFlipped) {
                        IMDataRepository.updateSessionColumn(it, arrayOf("isFlipped"), arrayOf<Any>(isFlipped))
                    }
                }
            }
        }
    }

    /**
     * Checks in order: the invite must be ready, the guard gift must be given, and a matching
     * cached gift must exist. Each failed check toasts and stops before any request.
     */
    fun inviteGuard(guardGiftInfo: Guard.GuardGiftInfo?, enableNew: Boolean) {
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
        // The guard gift id is looked up in the cached gift map, so an empty cache makes every
        // invite fail here.
        val pbGiftInfo = getGiftInfo(guardGiftInfo.id.toInt())
        if (pbGiftInfo == null) {
            ToastUtil.show("邀请失败")
            Logger.info(TAG, "invite guard find gift fail")
            return
        }
        Logger.info(TAG, "invite guard $guardGiftInfo")
        // On success an invite message with the guard details is sent remotely and further invites
        // are locked. On failure the server's description is toasted.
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
                // The lock is lifted only when initGuardRelation receives a new guard relation.
                setStatusLoaded(false)
            } else {
                ToastUtil.show(decs)
            }
        }
    }

    /**
     * Cancels the timer but keeps the object. startReplyTimer makes a new one.
     */
    fun stopReplyTimer() {
        Logger.info(TAG, "stopReplyTimer")
        replyTimer?.cancel()
    }

    /**
     * Only updates where either uid is targetUid reload the guard relation.
     */
    fun handleGuardStatusUpdate(it: ChatEvent) {
        val guardStatusUpdateUnicast = Guard.GuardStatusUpdateUnicast.parseFrom(it.data)
        if (guardStatusUpdateUnicast != null) {
            Logger.info(TAG, "guardStatusUpdateUnicast $guardStatusUpdateUnicast")
            if (guardStatusUpdateUnicast.targetUid == currentUid || guardStatusUpdateUnicast.uid == currentUid) {
                initGuardRelation()
            }
        }
    }

    private var sessionLoaded = false

    private var guideChecked = false

    /**
     * Same pattern as getNextUnreadList: the previous collector is cancelled, official sessions
     * stop early, and each distinct unreceived gift message is posted as a LatestUnReceiveMsg.
     */
    fun getLatestUnReceivedGift(): SafeLiveData<LatestUnReceiveMsg> {
        Logger.debug(TAG, "getLatestUnReceivedGift")
        timerJob?.cancel()
        timerJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // 会话数据未就绪时从数据库查询, 官方会话不处理
                val isOfficial = if (getSession().value != null) {
                    getSession().value?.session?.isOfficial == 1
                } else {
                    IMDataRepository.getSessionByUid(
                        currentTargetUid()
                    )?.isOfficial == 1
                }
                if (isOfficial) {
                    Logger.debug(TAG, "getLatestUnReceivedGift isOfficial return")
                    return@launch
                }
                // startTime is reset at each emission, so each log line shows the gap since the
                // previous one.
                var startTime = System.currentTimeMillis()
                IMDataRepository.getLatestValidAndUnReceivedGiftMsg(
                    currentTargetUid()
                )?.distinctUntilChanged()
                    ?.catch { it.printStackTrace() }
                    ?.collectLatest { sessionWithMsg ->
                        val endTime = System.currentTimeMillis()
                        Logger.debug(
                            TAG,
                            "getLatestUnReceivedGift cost time = ${endTime - startTime}"
                        )
                        startTime = endTime
                        latestUnReceiveMsgLiveData.postValue(LatestUnReceiveMsg(sessionWithMsg))
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return latestUnReceiveMsgLiveData
    }

    /**
     * Shows at most one voucher tip per instance and per calendar day. It needs free space, a
     * logged-in non-zero uid, a tips config that is not disabled, and a user whose type is not 2.
     */
    fun checkFreeVideoVoucher() {
        if (!FreeSpaceMonitor.hasFreeSpace() || FreeSpaceMonitor.getFreeSpace() <= 0) {
            Logger.info(TAG, "haven't free voucher")
            return
        }

        if (AccountManager.getUid() == 0L || !AccountManager.isLogin()) {
            Logger.debug(TAG, "checkFreeVideoVoucher not login return")
            return
        }
        val showTips =
            AppConfigV2.getConfig(AppConfigKey.FREE_VOUCHER_TIPS_CONFIG, FreeVoucherTipsConfig::class.java)
        // A missing config does not stop the tip here. Only enable == false does.
        if (freeVideoFlag || showTips?.enable == false) {
            Logger.info(TAG, "not enable $freeVideoFlag ${showTips?.enable}")
            return
        }
        if (user?.userType == 2 || userLiveData.value?.userType == 2) return
        // The latch is set before the day check, so a skip on the same day also blocks later calls
        // on this instance.
        freeVideoFlag = true
        viewModelScope.launch(Dispatchers.IO) {
            val dateKey = String.format(freeVoucherGuideShowDateTimeKey, AccountManager.getUid().toString())
            val lastTime = ufb88_2.ﶻ().ﵔ(dateKey, 0L)
            val currentTime = System.currentTimeMillis()
            val isSameDay = DateUtils.isSameDay(lastTime, currentTime)
            Logger.debug(TAG, "checkFreeVideoVoucher isSameDay:$isSameDay")
            // isSameDay compares the value kept under dateKey with now. On a new day currentTime
            // is passed back under dateKey before anything is shown.
            if (isSameDay) return@launch
            ufb88_2.ﶻ().虜(dateKey, currentTime)
            // The page is notified on the main thread first. The system message with the voucher
            // is inserted afterwards on IO.
            withContext(Dispatchers.Main) {
                notifyFreeVoucherMain()
            }
            withContext(Dispatchers.IO) {
                showFreeVoucherTips(showTips)
            }
        }
    }

    /**
     * Starts the send-count flow only while countLiveData2 has no value. Each distinct count is
     * then posted.
     */
    fun getSessionSendMsgCount(): SafeLiveData<Int> {
        if (countLiveData2.value == null)
            viewModelScope.launch(Dispatchers.IO) {
                val sendMsgCountFlow = IMDataRepository.getSessionSendMsgCountFlow(
                    currentTargetUid()
                )
                sendMsgCountFlow?.distinctUntilChanged()
                    ?.catch { it.printStackTrace() }
                    ?.collectLatest { countLiveData2.postValue(it) }
            }
        return countLiveData2
    }

    /**
     * guardInviteSent acts as a once-per-instance latch. It is set before the login check, so a
     * call made while logged out still uses it up. userType 2 returns before the latch is set.
     */
    fun checkVipGuide(user: User?) {
        if (guardInviteSent) return
        if (user?.userType == 2) return
        guardInviteSent = true

        if (AccountManager.getUid() == 0L || !AccountManager.isLogin()) {
            Logger.debug(TAG, "checkVipGuide not login returl")
            return

        }

        if (vipGuideConfig?.vip_before_expire_tips_enable == true ||
            vipGuideConfig?.vip_after_expire_tips_enable == true
        ) {
            // The VIP info is fetched only when one of the expiry tips is enabled. A missing
            // response or expireTimestamp 0 skips both tips.
            viewModelScope.launch(Dispatchers.IO) {
                val userVipInfo = VipInfoRepository.fetchUserVipInfo()
                userVipInfo?.let {
                    val expireTime = it.vipLevelInfo?.expireTimestamp ?: 0L
                    if (expireTime == 0L) {
                        Logger.debug(TAG, "checkVipGuide expireTime == 0")
                        return@let
                    }

                    // isNormalVip is true only when the VIP level equals NORMAL's level. Every
                    // other level is treated as SENIOR in the tip text.
                    checkVipExpireTips(expireTime, it.vipLevelInfo?.vipLevel == UserVipLevel.NORMAL.level)
                }
            }
        }
        // The read guide runs from here only when SubType.isHighSVip(UserVipLevel.SENIOR) is
        // false.
        if (!SubType.isHighSVip(UserVipLevel.SENIOR)) {
            checkVipMsgReadGuide()
        }
    }

    /**
     * 是否展示Banner
     */
    fun shouldShowBanner(): Boolean {
        // A userType 2 target never shows the banner. With no stored close time, the banner shows.
        val isSystem = userLiveData.value?.userType == 2
        if (isSystem) {
            Logger.debug(TAG, "system user no need to show banner, ignored.")
            return false
        }

        // 增加时间间隔判断
        val closedTime = ufb88_2.滑().ﵔ(KEY_CLOSED_TIME, 0L)
        // A close time of 0 or less counts as never closed.
        if (closedTime <= 0) return true

        val currentTime = System.currentTimeMillis()
        val deltaTime = currentTime - closedTime
        Logger.debug(TAG, "close time = $closedTime , delta time = $deltaTime")
        // The cooldown is IM_BANNER_COOLING_TIME seconds. For example, 3600 gives 3,600,000 ms,
        // and a banner closed 10 minutes ago stays hidden.
        return if (deltaTime < AppConfigV2.getInt(AppConfigKey.IM_BANNER_COOLING_TIME) * 1000)
            false
        else
            true
    }

    /**
     * isGiftReceived reads this flag and setGiftReceived writes it. getNextUnreadList passes it
     * when it picks the intimate unread list.
     */
    var bannerShowing = false


    @MessageBinding
    fun onTopicRefreshEvent(event: TopicRefreshEvent) {
        loadImTopicList()
    }

    /**
     * The dispatch is handed to TaskRunner.execute instead of running during the event call.
     */
    @MessageBinding
    fun openFlippedChatNotice(event: ChatEvent) {
        TaskRunner.execute({
            handleFlippedChatNotice(event)
        })
    }

    var isFlippedChatOpen = false

    var invisibleUntil = 0L

    /**
     * Only an explicit true counts as on. Null means off.
     */
    fun isBlockStatusOn(): Boolean {
        return blockStatus.value != null && blockStatus.value!!
    }

    lateinit var gameplayActivityLiveData: SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>

    var hasGameplayActivity = false

    fun getUserIntimacyData(): SafeLiveData<GirgirNotice.UserIntimacy> = intimacyData

    lateinit var guardPanelLiveData: SafeLiveData<Guard.QueryGuardPanelResp>

    var isSelfBanned = false

    lateinit var tipTextLiveData: SafeLiveData<String>

    @JvmName("guardPanelOf")
    fun getGuardPanel(): SafeLiveData<Guard.QueryGuardPanelResp> {
        return guardPanel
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

    /**
     * Returns null for an unknown id or when the cache is empty.
     */
    fun getGiftInfo(propId: Int): GiftInfo? {
        return getGiftInfoMap()[propId]
    }

    /**
     * The answer is posted to flippedChatLiveData. applyFlippedChat also writes
     * flippedChatLiveData2, which isFlippedChatActive reads, and syncs the session column.
     */
    fun queryFlippedChat() {
        ChatRepository.getFlippedChat(targetUid) { resp ->
            getFlippedChatLiveData().postValue(resp)
            applyFlippedChat(resp)
        }
    }

    /**
     * isInterceptOn takes the response's selfFuzzySwitch, which decides whether reportSendResult
     * sends the intercept timing event.
     */
    fun checkImInterceptStatusReq() {
        viewModelScope.launch(ufede.ﶻ()) {
            ChatRepository.queryImInterceptStatusReq(targetUid) { req, rsp ->
                isInterceptOn = rsp.selfFuzzySwitch
            }
        }
    }

    /**
     * Gifts are received first, then the chat income. callback gets 0 only after the income
     * request answers.
     */
    fun downloadChatHistory(callback: ((Int) -> Unit)? = null) {
        IMDataRepository.recieveAllGift(targetUid, { resp ->
            KLog.i("ChatBusinessViewModel", "downloadChatHistory recieveAllGift $resp")
            IMDataRepository.recieveImChatIncome(targetUid) { req, rsp ->
                KLog.i("ChatBusinessViewModel", "downloadChatHistory recieveImChatIncome $rsp")
                callback?.let { it(0) }
            }
        })
    }

    /**
     * Returns 5 for a userType 2 target and 4 otherwise, including when no user is loaded.
     */
    fun getInviteChatType(): Int {
        val isJudoFriend = userLiveData?.value?.userType == 2
        return if (isJudoFriend) 5 else 4
    }

    /**
     * The invite is sent only after the pre-check returns data. A failed step toasts its error,
     * and code -5 gets its own text. callback gets null in every failure case.
     */
    fun sendInviteImMsg(callback: ((SpfImdock.SendInviteImMsgResp?) -> Unit)? = null) {
        viewModelScope.launch {
            val preCheckRsp = ChatRepository.checkFlippedChatInviteReq(targetUid)
            preCheckRsp.data?.let {
                val sendRsp = ChatRepository.sendInviteImMsg(targetUid)
                sendRsp.data?.let { resp ->
                    val message = Msg(targetUid)
                    message.flippedInviteInfo = FlippedInviteInfo().covertFromPb(resp)
                    // The invite card is stored as a remote message before callback gets the
                    // response.
                    IMDataRepository.sendMsg(message, true)
                    viewModelScope.launch(ufede.卵()) {
                        callback?.invoke(resp)
                    }
                } ?: run {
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

    /**
     * Only flagLiveData changes here: type 1 sets it true, and any other type sets it false.
     */
    fun setInvisibleReq(liveplayid: Long, invisibleType: Int) {
        viewModelScope.launch {
            setInvisibleReqBody(liveplayid, invisibleType, this@ChatBusinessViewModel)
        }
    }

    fun isBlockedValue() = isBlocked

    fun getUnReceiveMsgData(): SafeLiveData<LatestUnReceiveMsg> = latestUnReceiveMsgLiveData

    /**
     * This exposes freeMsgStateLiveData, not the video service's free-time data.
     */
    val freeVideoTime: LiveData<Boolean>
        get() = freeMsgStateLiveData

    val session: SafeLiveData<SessionWithUsers>
        get() = sessionLiveData

    val missionInfo: SafeLiveData<Array<SpfMission.MissionInfo>>
        get() = missionInfoData

    private fun setUserRelationResp(resp: GirgirRcs.QueryUserRelationAndBannedStatusResp) {
    }

    private fun isDismissed(): Boolean {
        return true
    }

    /**
     * Writes to hotTopics, which is stringListLiveData.
     */
    fun queryHotTopic() {
        viewModelScope.launch(Dispatchers.IO) {
            val topics = HotTopicData.fetchHotTopics()
            hotTopics.value = topics
        }
    }

    val targetGuardMeInfo: SafeLiveData<Guard.QueryTargetGuardMeInfoResp> = SafeLiveData<Guard.QueryTargetGuardMeInfoResp>()

    private fun setRecieveGift(b: Boolean) {
    }

    /**
     * isDismissed() returns true, so the query always runs. A success with data fills
     * targetGuardMeInfo, and an error toasts its message.
     */
    fun queryTargetGuardMeInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            if (!isDismissed()) {
                return@launch
            }
            setRecieveGift(false)
            when (val res =
                ChatRepository.queryTargetGuardMeInfo(targetUid)) {
                is ServiceResult.Success -> {
                    (res.data)?.let {
                        targetGuardMeInfo.value = it
                    }
                }
                is ServiceResult.Error -> {
                    res.message?.let { ToastUtil.showToast(it) }
                }
                else -> {}
            }
            setRecieveGift(true)
        }
    }

    /**
     * The deduction uses the message's video record id, or 0 when there is none, together with its
     * sender. callback runs on the main thread only when a response came back, so a failure never
     * calls it.
     */
    fun payForVideoImMsg(msg: Msg, callback: (Msg?) -> Unit) {
        ChatRepository.deduceVideoImIncome(msg.paidVideoRecordData?.videoMsgRecordId ?: 0L, msg.senderUid) { resp: SpfImdock.DeduceVideoImIncomeResp? ->
            viewModelScope.launch(Dispatchers.Main) {
                if (resp != null) {
                    callback(msg)
                }
            }
        }
    }

    val flippedChatConfig: SafeLiveData<FindYouPrivilege.GetFlippedChatConfigResp>
        get() = flippedChatConfigLiveData

    val followStatus: SafeLiveData<Boolean>
        get() = cardPurchasedLiveData

    val uidList: SafeLiveData<List<Long>>
        get() = uidListLiveData

    /** 翻转聊天卡是否仍在有效期内 */
    val isFlippedChatActive: Boolean
        get() = (flippedChatLiveData2.value?.endTime ?: 0L) > ServiceLocator.getService(IUserService::class.java)!!.getNowTime()

    /**
     * Returns quietly when IFollowService is absent. A non-null answer goes to
     * setUserRelationResp.
     */
    fun queryUserRelationAndBannedStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            val followService = ServiceLocator.getService(IFollowService::class.java) ?: return@launch
            followService.queryUserRelationAndBannedStatus(targetUid)?.let { setUserRelationResp(it) }
        }
    }

    /**
     * Waits 500 ms first. The guard relation is then queried only when the target's gender differs
     * from the own one and the target's userType is not 2.
     */
    fun initGuardRelation() {
        viewModelScope.launch(Dispatchers.IO) {
            delay(500L)
            if (ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo()?.gender != userLiveData.value?.gender && userLiveData.value?.userType != 2) {
                ChatRepository.queryGuardRelation(targetUid, 2) {
                    guardRelationLiveData.postValue(it)
                    // Any answer, even null, re-enables guard invites. The badge avatar is loaded
                    // only for status 1.
                    setStatusLoaded(true)
                    // The badge is the guard's avatar.
                    if (it?.status == 1) IMDataRepository.updateUser(it.guardUid, IUserService.DataType.ALL_INFO, object : IDataCallback<User> {
                        override fun onDataLoaded(data: User) = guardBadgeData.postValue(data.avatarUrl)
                        override fun onDataNotAvailable(error: Int, msg: String) = Logger.info(TAG, "guard $error $msg")
                    })
                }
            }
        }
    }

    val guardPanelVisible: SafeLiveData<Boolean>
        get() = entranceLiveData

    suspend fun exchangeVideoVoucher(uuid: String) = ChatRepository.videoVoucherExchangeInIm(uuid)

    /**
     * The isTop column of the session for uid is updated in a coroutine. A missing session changes
     * nothing.
     */
    fun toggleTargetSessionTop(uid: Long, top: Boolean) {
        viewModelScope.launch {
            doToggleTargetSessionTop(top, uid)
        }
    }

    /**
     * A success with data fills guardPanel. An error toasts its message, and other results change
     * nothing.
     */
    fun queryGuardPanel() {
        viewModelScope.launch(Dispatchers.IO) {
            when (val res = ChatRepository.queryGuardPanel(targetUid)) {
                is ServiceResult.Success -> {
                    res.data?.let {
                        guardPanel.value = it
                    }
                }
                is ServiceResult.Error -> {
                    res.message?.let { ToastUtil.showToast(it) }
                }
                else -> {}
            }
        }
    }

    val hotTopics: SafeLiveData<List<String>>
        get() = stringListLiveData

    /**
     * New messages are appended to msgList, and the same list then goes to successBlock, so a
     * caller can build up pages in one list.
     */
    fun queryHistoryMsgs(
        msgList: MutableList<Msg>,
        totalUnread: Int,
        totalUnread1: Long,
        successBlock: (MutableList<Msg>) -> Unit,
        errorBlock: (Error?) -> Unit
    ) {
        // totalUnread1 is sent as the msgId, with an empty string as the third argument.
        // totalUnread is not passed on.
        ChatRepository.queryHistoryImReq(
            targetUid,
            msgId = totalUnread1,
            "",
            { msgs ->
                msgList.addAll(msgs)
                successBlock(msgList)
            },
            errorBlock
        )
    }

    fun getCurrentUserInfo(): GirgirUser.UserInfo? {
        return ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo()
    }

    /**
     * Does nothing when the video chat service or its LiveData is absent.
     */
    fun observeFreeVideoTime(owner: LifecycleOwner, observer: Observer<Boolean>) {
        ServiceLocator.getService(IVideoChatService::class.java)?.hasFreeVideoTime()?.observe(owner, observer)
    }

    private var entranceEnabled = false

    private var intimate = false

    private var job: Job? = null

    internal var pendingUid = 0L

    private var guideShown = false

    private val uiStateLiveData = SafeLiveData<ValueWrapper<Int>>()

    private val blockedLiveData = SafeLiveData<Boolean>()

    private val loadingLiveData = SafeLiveData<Boolean>()

    fun isEntranceEnabled() = entranceEnabled

    /**
     * Flips the current flag: true sends type 0, which sets it false, while false or null sends 1,
     * which sets it true.
     */
    fun updateSwitchState() {
        setInvisibleReq(targetUid, if (BooleanUtil.isTrue(flagLiveData.value)) 0 else 1)
    }

    fun getLatestMsgLiveData() = lastMsgData

    fun getUnreceivedMsgLiveData() = emptyHeaderLiveData

    fun isIntimate() = intimate

    @JvmName("countLiveDataOf")
    fun getCountLiveData() = countLiveData

    fun isGiftReceived() = bannerShowing

    fun getActivityLiveData() = activityListLiveData

    @JvmName("flippedChatLiveDataOf")
    fun getFlippedChatLiveData() = flippedChatLiveData

    /**
     * Calls IFollowService.block with false for targetUid. callback runs after a loaded answer
     * only while isBlocked is false, and a failure is ignored.
     */
    fun runWithContext(context: Context?, callback: (() -> Unit)? = null) {
        ServiceLocator.instance.getService(IFollowService::class.java)?.block(false,
                targetUid,
                0L,
                context,
                object : IDataCallback<Boolean> {
                    override fun onDataLoaded(data: Boolean) {
                        if (!isBlocked) {
                            callback?.invoke()
                        }
                    }

                    override fun onDataNotAvailable(resultCode: Int, desc: String) {
                    }

                })
    }

    fun getCouplesLiveData() = coupleInfoLiveData

    fun checkFeatureEnabled() = AccountManager.isEnabled()

    fun getGameplayLiveData() = gameplayListLiveData

    @JvmName("flagLiveDataOf")
    fun getFlagLiveData() = flagLiveData

    /**
     * The response, even null, reaches callback in a new coroutine launched with ufede.卵().
     */
    fun getFlippedChatConfig(callback: ((FindYouPrivilege.GetFlippedChatConfigResp?) -> Unit)?) {
        ChatRepository.getFlippedChatConfig(targetUid) { resp ->
            viewModelScope.launch(ufede.卵()) {
                callback?.invoke(resp)
            }
        }
    }

    fun getFlippedChatTextLiveData() = flippedChatTextLiveData

    /**
     * Before the user refresh, the stored session is checked for special fate: isSpecialFate 1 or
     * 2, or a special-fate end still in the future.
     */
    fun updateUser(type: IUserService.DataType, callback: ((User) -> Unit)? = null) {
        viewModelScope.launch(ufede.ﶻ()) {
            // A special-fate session marks the chat as high potential before the user is refreshed
            IMDataRepository.getSessionByUid(targetUid)?.run {
                if (isSpecialFate() == 2 || isSpecialFate() == 1
                        || isSpecialFateLast() > System.currentTimeMillis()) {
                    Logger.info("ChatBusinessViewModel", "updateUser isSpecialFateFromHighPotential")
                    // setHighPotential writes isBlocked, which runWithContext checks before
                    // running its callback.
                    setHighPotential(true)
                }
            }
            IMDataRepository.updateUser(targetUid, type,
                    object : IDataCallback<User> {
                        override fun onDataLoaded(data: User?) {
                            // A null user is posted too. callback runs only for a non-null user.
                            userLiveData.postValue(data)
                            data?.let { callback?.invoke(it) }
                        }

                        // On failure the callback is not called and userLiveData keeps its
                        // previous value.
                        override fun onDataNotAvailable(resultCode: Int, desc: String) {
                        }

                    })
        }
    }

    fun getGuardRelationLiveData() = guardRelationLiveData

    fun getUiStateLiveData() = uiStateLiveData

    /**
     * Receives all gifts from targetUid, passing recieveGiftFrom as the source.
     */
    fun receiveAllGifts(recieveGiftFrom: String) {
        IMDataRepository.recieveAllGift(
                targetUid,
                recieveGiftFrom = recieveGiftFrom
        )
    }

    @JvmName("businessCardLiveDataOf")
    fun getBusinessCardLiveData() = businessCardLiveData

    /**
     * Calls block with true for targetUid. Only a loaded answer sends the analytics event with the
     * own uid.
     */
    fun blockFollow(context: Context) {
        ServiceLocator.instance.getService(IFollowService::class.java)?.block(true,
                targetUid,
                0L,
                context,
                object : IDataCallback<Boolean> {
                    override fun onDataLoaded(data: Boolean) {
                        ServiceLocator.instance.getService(IHiido::class.java)?.sendEvent(
                                "21001", "0005",
                                selfUid().toString(), "", "3"
                        )
                    }

                    override fun onDataNotAvailable(resultCode: Int, desc: String) {}

                })
    }

    @JvmName("userLiveDataOf")
    fun getUserLiveData() = userLiveData

    fun receiveImChatIncome() {
        IMDataRepository.recieveImChatIncome(targetUid)
    }

    suspend fun buyCard(bean: NoChatCardToastBean) = ChatCardRepository.buyCard("对话页", bean)

    /**
     * Stores the value in isBlocked, the flag runWithContext checks.
     */
    fun setHighPotential(isHighPFate: Boolean) {
        isBlocked = isHighPFate
    }

    fun setGiftReceived(received: Boolean) {
        bannerShowing = received
    }

    fun loadGiftListCache() {
        ServiceLocator.instance.getService(IIMChatService::class.java)?.imCacheGiftListMap
    }

    /**
     * Gives false when the service or its value is missing.
     */
    fun hasFreeVideoTime() = ServiceLocator.instance.getService(IVideoChatService::class.java)
            ?.hasFreeVideoTime()
            ?.value ?: false

    fun isPrivileged() = guardPanelLoading

    @JvmName("unlockCouplesLiveDataOf")
    fun getUnlockCouplesLiveData() = unlockCouplesLiveData

    /**
     * Only for a target of the other gender whose userType is not 2 is the fetched entrance flag
     * written, and it goes to isNoticeShownData.
     */
    fun initFlippedChatEntrance() {
        viewModelScope.launch {
            // Only shown for a chat partner of the other gender whose user type is not 2
            if (getUser(this@ChatBusinessViewModel)?.gender != getCurrentUserInfo()?.gender &&
                    getUser(this@ChatBusinessViewModel)?.userType != 2) {
                getNoticeShownData().value = IntimacyConfigRepository.fetchEntranceEnabled()
            }
        }
    }

    fun setEntranceEnabled(enabled: Boolean) {
        entranceEnabled = enabled
    }

    fun setGuideShown(shown: Boolean) {
        guideShown = shown
    }

    private val flippedChatTextLiveData = SafeLiveData<String>()

    // What the chat page asks of this view model under its own names.

    @JvmName("applyTargetUid")
    fun setTargetUid(uid: Long) {
        targetUid = uid
    }

    @JvmName("applyChatOpen")
    fun setChatOpen(open: Boolean) {
        isChatOpen = open
    }

    @JvmName("applyGuardPanelLoading")
    fun setGuardPanelLoading(loading: Boolean) {
        guardPanelLoading = loading
    }

    fun setSpecialFate(specialFate: Boolean) {
        isSpecialFateSend = specialFate
    }

    /** Runs [callback] unless the other user's relation (a ban) stops it, checked when [check]. */
    fun showFlippedChatDefault(context: Context?, check: Boolean = false, callback: () -> Unit) =
        checkRelationBeforeAction(context, check, callback)

    /**
     * Sends the text remotely through sendMsg, with the same stamping and reporting as every other
     * send.
     */
    fun sendText(text: String) = sendMsg(Msg(targetUid).apply { textInfo = TextInfo(text) }, true)

    /**
     * The Msg is created first and gets its audioInfo only once the upload returns a URL. Sending
     * waits for that, and a failed upload sends nothing.
     */
    fun sendVoice(path: String, duration: Int) = Msg(targetUid).let { msg ->
        sendUploaded(msg, path, false) { url -> msg.audioInfo = AudioInfo(url, duration) }
    }

    /**
     * Each photo is a separate upload and a separate message. Each message is sent from its own
     * upload callback, so the send order follows those callbacks.
     */
    fun sendPhotos(photos: List<ImageItem>) = photos.forEach { photo ->
        Msg(targetUid).let { msg -> sendUploaded(msg, photo.path, true) { url -> msg.imageInfo = ImageInfo(photo.path, url, photo.width, photo.height) } }
    }

    /** Puts the local file [path] on the CDN, then sends [msg] with its address ([withUrl]). */
    fun sendUploaded(msg: Msg, path: String, isImage: Boolean, withUrl: (String) -> Unit) = upload(path, isImage) { url ->
        withUrl(url)
        // Runs after withUrl has filled in the uploaded address.
        sendMsg(msg, true)
    }

    /** Puts the local file [path] on the CDN (IUploadService), [done] gets its address; a failed upload is toasted. */
    fun upload(path: String, isImage: Boolean, done: (String) -> Unit) {
        // Without IUploadService this returns quietly and done is never called.
        val upload = ServiceLocator.find(IUploadService::class.java) ?: return
        // The folder is "im/" plus the own uid, for example "im/123". The file name is the last
        // part of path, so "/sdcard/a.jpg" gives "a.jpg".
        upload.uploadFile(path, "im/${AccountManager.getUid()}", java.io.File(path).name, object : IDataCallback<String> {
            override fun onDataLoaded(data: String) = done(data)

            // A failed upload toasts a network error and done is not called.
            override fun onDataNotAvailable(error: Int, msg: String) = ToastUtil.showToast(R.string.network_error)
        }, isImage)
    }

    /** Opens the gift panel to the other user; a send from it goes to the gift service. */
    fun showGiftBarCallback(fragment: ChatFragment, from: String, tab: GiftDialogTab?, isSendBack: Boolean?) {
        Logger.info(TAG, "showGiftBar from:$from tab:${tab?.value} sendBack:$isSendBack")
        // Returns without a dialog when the fragment has no activity or the gift UI service is
        // absent.
        val activity = fragment.activity ?: return
        val gifts = ServiceLocator.find(IGiftUIService::class.java) ?: return
        val user = userLiveData.value
        // The recipient is built from targetUid and the loaded user. A user not loaded yet gives
        // an empty nickname and avatar.
        val toUser = GirgirUser.UserInfo().apply { uid = targetUid; nickName = user?.nickname ?: ""; avatarUrl = user?.avatarUrl ?: "" }
        // A send from the panel goes to sendGift on the same channel. Its showGiftPanel reopens
        // this panel with the same arguments.
        gifts.showGiftDialog(activity, toUser, IM_GIFT_CHANNEL, 0, GiftDialogScene.GIFT_DIALOG_SCENE_IM, tab ?: GiftDialogTab.GIFT_DIALOG_TAB_NORMAL) { to, gift, count, isCombo, _, _, _ ->
            gifts.sendGift(activity, IM_GIFT_CHANNEL, gift, to, count, 0, isCombo, showGiftPanel = { showGiftBarCallback(fragment, from, tab, isSendBack) })
        }
    }

    val sendGiftTipsLiveData = SafeLiveData<Boolean>()

    val sendFaceTipsLiveData = SafeLiveData<Boolean>()

    val sendChatCardTipsLiveData = SafeLiveData<Boolean>()

    /**
     * The three tip flags are each set directly from the caller's value.
     */
    fun showSendGiftTips(show: Boolean) = sendGiftTipsLiveData.set(show)

    fun showSendFaceTips(show: Boolean) = sendFaceTipsLiveData.set(show)

    fun showSendChatCardTips(show: Boolean) = sendChatCardTipsLiveData.set(show)

    private val homeRefreshData = SafeLiveData<Boolean>()
    private val freeMsgNumData = SafeLiveData<Int>()
    private val chatHideData = SafeLiveData<Boolean>()
    private val userCardMsgData = SafeLiveData<MsgWithUser>()
    private val guardBadgeData = SafeLiveData<String>()
    private val guardBackgroundData = SafeLiveData<String>()

    fun homeRefreshLiveData() = homeRefreshData

    fun freeMsgNumLiveData() = freeMsgNumData

    fun chatHideLiveData() = chatHideData

    fun userCardMsgLiveData() = userCardMsgData

    fun guardBadgeLiveData() = guardBadgeData

    fun guardBackgroundLiveData() = guardBackgroundData

    fun freeVideoVoucherLiveData() = freeVoucherLiveData

    /** The intimacy with the other user, loaded on first ask. */
    fun showIntimacyLiveData() = loadUserIntimacy()

    /** The message pages as the list shows them. */
    fun pagingLiveData(): LiveData<PagingData<DifferData>> = Transformations.map(messagePagesLiveData) { page -> page.map { it as DifferData } }

    /** Loads what the chat shows: its messages, how many the user sent, the games. */
    fun loadChatInfo() {
        // Starts the message pager, the send count flow and the activity game list, without
        // waiting for any of them.
        getMsgList()
        getSessionSendMsgCount()
        queryIMGames()
    }

    fun getGameplayDetails() = gameplayListLiveData.value

    val userIntimacyData: SafeLiveData<GirgirNotice.UserIntimacy>
        @JvmName("userIntimacyDataOf") get() = intimacyData

    fun isSupportMode() = isPrivileged()

    /** The flipped chat ran out: the expiry tip goes into the chat. */
    fun onFlippedChatExpired() = sendIntimateExpiredMsg()

    // Members the parts call and none of them defined.

    @JvmName("targetUidValue")
    fun getTargetUid() = targetUid

    /**
     * getUid, currentTargetUid, currentUid and getTargetUid all return targetUid.
     */
    fun getUid() = targetUid

    fun currentTargetUid() = targetUid

    val currentUid: Long
        get() = targetUid

    /**
     * The own uid, taken from AccountManager when each call runs.
     */
    fun selfUid() = AccountManager.getUid()

    fun getUser(viewModel: ChatBusinessViewModel): User? = viewModel.userLiveData.value

    fun getUserData() = userLiveData

    @JvmName("missionProgressData")
    fun getMissionProgress() = missionProgressLiveData

    /** 免费视频券提示出现时通知页面 */
    val freeVoucherLiveData = SafeLiveData<Boolean>()

    private var freeTrial = false

    @JvmName("applyCurrentUser")
    private fun setCurrentUser(user: User) {
        // Both fields point to the same User object.
        currentUser = user
        this.user = user
    }

    /**
     * Starts the session flow through getSession unless a session is already loaded.
     */
    private fun loadSession() = getSession()

    /**
     * callback runs only when the user load succeeds.
     */
    private fun loadUserData(callback: () -> Unit) = updateUser(IUserService.DataType.ALL_INFO) { callback() }

    private fun queryCouplesPrivilege() = snycUserCouplesPrivilege()

    private fun getIMActivities(fetch: Boolean) = queryIMActivities(fetch)

    private fun refreshMissionInfo() = getNewUserMissionGroupInfo()

    private fun refreshTopic() = loadImTopicList()

    private fun getCouplesData() = loadUserIntimacy()

    private fun getFlippedChatLive() = initFlippedChatEntrance()

    private fun refreshUnreadMsg() = getLatestUnReceivedGift()

    private fun refreshSelectedUids() = getNextUnreadList()

    private fun handleChatFromHome() = queryMatchMakerRelation()

    /**
     * enterTime is recorded before the status request, so the timing reported by reportSendResult
     * starts at chat entry.
     */
    private fun queryImInterceptStatus() {
        enterTime = System.currentTimeMillis()
        checkImInterceptStatusReq()
    }

    /**
     * Stores the config, even null, in flippedChatConfigLiveData.
     */
    private fun queryFlippedChatConfig() = getFlippedChatConfig { flippedChatConfigLiveData.value = it }

    private suspend fun fetchIntimateCorner() = queryIntimateCorner()

    private suspend fun fetchIntimateSpaceMissions() = getIntimateSpaceMissions()

    /**
     * Sets intimacyData and the shared cache under "ownUid-targetUid", so the pushed update and
     * the loaded value use the same key.
     */
    private fun intimacyUpdate(fromPush: Boolean, intimacy: UserIntimacy) {
        Logger.info(TAG, "intimacyUpdate fromPush:$fromPush ${intimacy.intimacy}")
        intimacyData.value = intimacy
        ChatRepository.userIntimacyCache["${AccountManager.getMyUid()}-$targetUid"] = intimacy.intimacy
    }

    /** 官方用户没有亲密度 */
    private fun vipIntimacyUpdate(fromPush: Boolean) = intimacyUpdate(fromPush, UserIntimacy().apply { targetUid = this@ChatBusinessViewModel.targetUid })

    /**
     * Sets flippedChatLiveData2 first, then syncs the stored session's isFlipped flag.
     */
    private fun applyFlippedChat(flippedChat: FindYouPrivilege.FlippedChat?) {
        flippedChatLiveData2.value = flippedChat
        updateFlippedChat(flippedChat)
    }

    /** 回复计时到了仍没有回复：看是否发已读引导 */
    private fun onReplyTimeout() = checkVipMsgReadGuide()

    /** 还有免费消息可发给对方 */
    fun canSendFreeMsg() = IMDataRepository.mFreeMessageRepository.hasFreeMsgToUser(targetUid)

    /** 用一条免费消息：先做 [action]，再重查剩下的免费条数 */
    fun showFlippedChatNotice(context: Context?, action: (() -> Unit)? = null) {
        // action runs at once. Only afterwards is the remaining free count queried again in a
        // coroutine.
        action?.invoke()
        viewModelScope.launch { IMDataRepository.mFreeMessageRepository.queryUserFreeMsgNum(targetUid) }
    }

    private fun setFreeTrial(enabled: Boolean) {
        freeTrial = enabled
    }

    private fun getVideoEnabled() = freeTrial

    /**
     * A successful answer is stored in isVip. Failure leaves isVip unchanged and is logged.
     */
    private fun subscribeMemberCallback() = object : IDataCallback<Boolean> {
        override fun onDataLoaded(data: Boolean) {
            isVip = data
        }

        override fun onDataNotAvailable(error: Int, msg: String) {
            Logger.info(TAG, "subscribeMember failed $error $msg")
        }
    }

    /** 守护邀请发出后，要等邀请状态再次就绪才能再邀 */
    private fun setStatusLoaded(ready: Boolean) {
        guardInviteReady = ready
    }

    /**
     * Runs on the main thread, called from checkFreeVideoVoucher before the voucher message is
     * inserted.
     */
    private fun notifyFreeVoucherMain() {
        freeVoucherLiveData.value = true
    }

    /** 免费视频券的提示作为本地系统消息插入会话：带着服务端给的券，点了兑换 */
    private fun showFreeVoucherTips(config: FreeVoucherTipsConfig?) {
        // The message carries FreeSpaceMonitor.voucher as its uuid, and the click action is a
        // VoucherExchangeClickEvent with the same uuid. A missing config gives empty rich text.
        IMDataRepository.sendMsg(Msg(targetUid).apply {
            uuid = FreeSpaceMonitor.voucher
            systemMsgInfo = SystemMsgInfo(richText = config?.richText ?: "").apply { action = VoucherExchangeClickEvent(uuid) }
        })
    }

    /** 服务端推送：按推送的函数名交给对应的处理 */
    private fun handleFlippedChatNotice(event: ChatEvent) {
        // Any function name not listed here is ignored.
        when (event.functionName) {
            "openFlippedChatNotice" -> handleOpenFlippedChatNotice(event)
            "updateUserIntimacyUnicast" -> onUserIntimacyUnticast(event)
            "userRelationChangeSendUniCast" -> onUserRelationChangeNotice(event)
            "flippedMissionProcessUpdateNotice" -> onFlippedMissionProgressNotice(event)
            "unLockCouplesPUniCast" -> handleUnLockCouplesPUniCast(event)
            "couplesPLevelChangeUniCast" -> handleCouplesPLevelChange(event)
            "guardStatusUpdateUnicast" -> handleGuardStatusUpdate(event)
        }
    }

    /** 对对方隐身（[type] 1）或取消（0） */
    private fun setInvisibleReqBody(uid: Long, type: Int, viewModel: ChatBusinessViewModel) {
        // Only logs and updates flagLiveData.
        Logger.info(TAG, "setInvisible $uid $type")
        viewModel.flagLiveData.value = type == 1
    }

    /**
     * A missing session for uid means no update.
     */
    private fun doToggleTargetSessionTop(top: Boolean, uid: Long) {
        IMDataRepository.getSessionByUid(uid)?.let { IMDataRepository.updateSessionColumn(it, arrayOf("isTop"), arrayOf(top)) }
    }

    /**
     * The uid and avatar the page shows for the latest unreceived gift.
     */
    @DontProguardClass
    data class LatestUnReceiveMsg(val uid: Long, val avatarUrl: String) {
        /**
         * Takes the sender uid of the message, and its user's avatar or "" when there is no user.
         */
        constructor(msg: MsgWithUser) : this(msg.msg.senderUid, msg.user?.avatarUrl ?: "")
    }

    /**
     * Result of queryIntimateLevelData. resp1 is null when the corner request failed. resp2 is an
     * empty response rather than null on failure.
     */
    @DontProguardClass
    data class IntimateCorner(
            val targetUid: Long,
            val resp1: FindYouPrivilege.QueryIntimateCornerResp?,
            val resp2: SpfMission.GetIntimateSpaceMissionsResp?
    )

}
