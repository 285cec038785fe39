/*
 * Backs the chat session list screen: it builds paged session lists from IMDataRepository with
 * Paging 3 and exposes them as SafeLiveData fields the UI observes. The same fields carry banner,
 * ad, visitor, customer-service, tip and dialog state. Most public methods follow one pattern:
 * check a throttle, login, gender or config gate, call ChatRepository or IMDataRepository inside
 * viewModelScope, then post the result to one LiveData. The @MessageBinding handlers react to
 * unicasts and login or logout events by re-arming flags or filling queues that later calls
 * consume, such as needAntiFraudCheck and recommendUids. The guard-rank sync and the login-status
 * query each page through remote data by calling themselves again from their own callbacks.
 */
package com.dorvarex.girgir.im.ui.session

import account.AccountManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import androidx.paging.Pager
import androidx.paging.PagingConfig
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.DateUtils
import com.dorvarex.girgir.framework.util.KvUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.Session
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.entity.VipGuideConfig
import com.dorvarex.girgir.im.impl.VipGuideRepository
import com.dorvarex.girgir.im.ui.session.config.TimeoutSessionConfig
import com.dorvarex.girgir.im.ui.session.data.IMBannerData
import com.dorvarex.girgir.im.ui.session.data.UnresponseData
import com.dorvarex.girgir.im.ui.session.data.VisitRecordData
import com.dorvarex.girgir.im.ui.session.holder.SessionItemAdHolder
import com.dorvarex.girgir.im.ui.unresponsechecktimer.IMTabConfig
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.appconfig.bean.AnitFraudTip
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import com.dorvarex.girgir.im.ui.dialog.SpecialFateDialog
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.profile.api.UserVipLevel
import com.dorvarex.girgir.home.api.IHomeService
import com.norvino.voicegroup.api.IGroupChatConfigureService
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirUser
import com.girgir.proto.relation.nano.Guard
import com.girgir.proto.svc.implay.nano.Implay
import com.dorvarex.girgir.event.LocalLogoutMessage
import com.tencent.mmkv.MMKV
import family.FamilySessionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import locator.ServiceLocator
import log.Logger
import loginevent.LoginSuccessEvent
import loginevent.LogoutEvent
import pref.CommonPref
import sessionentry.CustomerServiceEntry
import sessionentry.GroupChatEntry
import task.MainTaskRunner
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.util.ufb88_2
import tv.athena.util.ufc9a_2
import unicast.ChatEvent
import vip.VipLevelHelper

/**
 * Throttle timestamps and page counters live only in memory. Only onLogoutEvent resets
 * lastIntimateSyncTime, and initGuardRelation resets the guard page counters; the other values
 * last as long as the instance.
 */
class ChatSessionListViewModel : ViewModel() {

    /**
     * Latest unfiltered PagingData from the intimate-session flow. updateIntimateSessionListData
     * derives pagingLiveData from it, so toggling the filter re-filters these pages without
     * building a new pager.
     */
    private var pagingData: PagingData<SessionWithUsers>? = null
    /**
     * Start of the last login-status sync in ms. A value of 0 lets the next
     * syncIntimateSessionUserLoginStatus call through at once.
     */
    private var lastIntimateSyncTime = 0L
    /**
     * Only switchIsOrderByIntimate changes this. When that method is passed false, it falls back
     * to orderByIntimateLiveData, which holds the persisted preference.
     */
    var orderByIntimate = false // 是否按照好友亲密度排序
        private set
    /**
     * Collector of the intimate-session pager. getIntimateSessionListData cancels it before
     * starting a new one, so only one collector writes pagingData.
     */
    var intimateSessionJob: Job? = null

    // 是否正在校验删除会话
    private var deleteCheckRunning = false
    /**
     * Read when the ad response is posted, not when the request starts, so the AdItem carries the
     * value current at post time.
     */
    var isFlipped = false
    /**
     * Set when an ad request starts. Because it begins at 0, the first querySessionItemAd call
     * always passes the interval check.
     */
    private var lastFetchAdTime = 0L
    /**
     * When true, pagingLiveData holds only visible sessions whose user status is listed in
     * userStatusFilter.
     */
    private var intimateFilter = false
    /**
     * Time of the last non-null masked-user response. It drives the short self-throttle in
     * checkMaskedUserInfo.
     */
    var lastCheckMaskedTime = 0L
    /**
     * getSessionListData cancels this job before launching a new pager, so at most one collector
     * posts to sessionPagingLiveData.
     */
    private var sessionListJob: Job? = null
    /**
     * Loaded lazily by checkVipTopSession. showSessionTopTipsDialog also reads it for the per-day
     * show limit.
     */
    private var vipGuideConfig: VipGuideConfig? = null

    /**
     * 5 × 60 × 1000 = 300 000 ms between ad fetches, unless a caller passes immediately = true.
     */
    private val fetchIntervalMs = 5 * 60 * 1000L

    val countLiveData = SafeLiveData<Long>()
    /**
     * Fed by getSessionListData and exposed through getSessionPagingLiveData.
     */
    private val sessionPagingLiveData = SafeLiveData<PagingData<SessionWithUsers>>()

    val bannerLiveData = SafeLiveData<IMBannerData>()

    val visitorTipVisibleLiveData = SafeLiveData<Boolean>(false)

    /**
     * Starts non-null so that observeVisitor can mutate it in place.
     */
    val visitRecordLiveData = SafeLiveData<VisitRecordData>(VisitRecordData("", 0, arrayOf()))

    val groupChatEnterLiveData = SafeLiveData<GroupChatEntry>(GroupChatEntry(false))

    private var unresponseData = UnresponseData(false)// 无回复数据

    /**
     * Intimate session pages, filtered or unfiltered according to intimateFilter.
     */
    val pagingLiveData = SafeLiveData<PagingData<SessionWithUsers>>()

    /**
     * Users whose login status was refreshed, keyed by uid. Refreshing a uid already present
     * replaces its value but keeps its first-insertion position.
     */
    private val userMap: MutableMap<Long, User> = LinkedHashMap()

    val unreadOnlyLiveData = SafeLiveData<Boolean>(false)

    val sessionAdLiveData = SafeLiveData<SessionItemAdHolder.Companion.AdItem>()

    /**
     * Allowed userStatus values for the intimate filter. A session without a user has a null
     * status, which is not in this array, so it is dropped.
     */
    val userStatusFilter = arrayOf(0, 2)

    val orderByIntimateLiveData = SafeLiveData<Boolean>(false)

    val intimateCountLiveData = SafeLiveData<Int>()

    val maskedUserLiveData = SafeLiveData<GirgirLiveplay.CheckMaskedUserInfoResp>()

    val highPotentialLiveData = SafeLiveData<Boolean>()

    val vipTopGuideLiveData = SafeLiveData<VipGuideRepository.VipSessionTopGuideInfo>()

    val customerServiceLiveData = SafeLiveData<CustomerServiceEntry>()

    val imTabTipLiveData = SafeLiveData<Implay.GetImTabTipResp>()

    val tipVisibleLiveData = SafeLiveData<Boolean>()

    val loadingLiveData = SafeLiveData<Boolean>()

    val antiFraudVisibleLiveData = SafeLiveData<Boolean>()

    /**
     * Created on first use; only getImTabTip reads it.
     */
    private val shared by lazy { MMKV.defaultMMKV() }

    /**
     * Reads the persisted order preference, defaulting to false. If CommonPref.instance() is null
     * the LiveData gets null, and switchIsOrderByIntimate then treats that as false.
     */
    init {
        Sly.卵(this@ChatSessionListViewModel)

        orderByIntimateLiveData.value = CommonPref.instance()?.getBoolean("isOrderByIntimate", false)
    }

    /**
     * Queue of recommended uids from excellentRecommendUniCast. showSpecialFateDialogNeed takes
     * from the front, and onLocalLogoutEvent empties it.
     */
    private val recommendUids: ArrayList<Long> = arrayListOf()

    /**
     * Used to post the special-fate dialog onto the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The initial 3 is overwritten by initGuardRelation, which sets both budgets from gender
     * before any sync starts.
     */
    var guardMePagesLeft = 3
    private var guardMePage = 1

    var meGuardPagesLeft = 3
    private var meGuardPage = 1

    /**
     * Combined with the uid to form a per-account KvUtil flag that records that the anti-fraud tip
     * was shown.
     */
    private val spKeyPrefix = "sp_show_anit_frand_tip_"

    /**
     * Armed at construction, on login and after a CurrencyCharge unicast.
     * checkNeedToShowAntiFraudTipDialog disarms it before querying, so each arming allows one
     * query.
     */
    private var needAntiFraudCheck = true

    private val anitFraudTip by lazy { AppConfigV2.get(AppConfigKey.ANIT_FRAUD_TIP, AnitFraudTip::class.java) }

    override fun onCleared() {
        super.onCleared()
        Sly.ﴯ(this@ChatSessionListViewModel)
    }

    /**
     * Restarts the guard sync from page 1 and re-arms the anti-fraud check for the account that
     * just logged in.
     */
    @MessageBinding
    fun onLoginEvent(event: LoginSuccessEvent) {
        initGuardRelation()
        needAntiFraudCheck = true
    }

    /**
     * Each if handles one (type, name) pair on its own. A parse failure is logged, and the later
     * checks still run for the same event.
     */
    @MessageBinding(scheduler = 0)
    fun onServiceUnicast(event: ChatEvent) {
        if (event.type() == "girgirNotice" && event.name() == "updateUserIntimacyUnicast") {
            try {
                val rsp = GirgirNotice.UpdateUserIntimacyUnicast.parseFrom(event.data())
                Logger.i(TAG, "updateUserIntimacyUnicast,rsp:$rsp")
                rsp?.userIntimacy?.let { intimacy: GirgirNotice.UserIntimacy ->
                    viewModelScope.launch(Dispatchers.IO) {
                        // Only the score of the uid carried by the unicast is written, on the IO
                        // dispatcher.
                        IMDataRepository.updateIntimateScore(intimacy.uid, intimacy.intimateScore)
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "parse RecentVisitorUnicast fail", e)
            }
        }

        if (event.type() == "girgirNotice" && event.name() == "excellentRecommendUniCast") {
            try {
                val uniCast = GirgirNotice.ExcellentRecommendUniCast.parseFrom(event.data())
                Logger.i("ChatBusinessViewModel", "excellentRecommendUniCast $uniCast")
                uniCast?.let {
                    // The uid is queued even when no dialog can be shown now. It stays queued
                    // until a later showSpecialFateDialogNeed call takes it.
                    recommendUids.add(uniCast.uid)
                    val context = ActivityTracker.top()
                    if (context != null) {
                        // The dialog is attempted only when the top activity is the main activity;
                        // otherwise the queued uid waits.
                        if (ServiceLocator.get(IHomeService::class.java)?.isMainActivityClass(context) == true) {
                            showSpecialFateDialogNeed(context)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "parse excellentRecommendUniCast fail", e)
            }
        }
        if (event.type() == "findYouRelation" && event.name() == "guardStatusUpdateUnicast") {
            try {
                val uniCast = Guard.GuardStatusUpdateUnicast.parseFrom(event.data())
                if (uniCast != null) {
                    Logger.i("ChatBusinessViewModel", "guardStatusUpdateUnicast $uniCast")
                    // Both ends of the guard relation are marked, minus the current user's own
                    // uid. Example: uid 5 guarding target 9, seen by user 5, updates only [9].
                    IMDataRepository.upDataGuardStatus(listOf(uniCast.targetUid, uniCast.uid).filter { it != AccountManager.getUid() }, true)
                }
            } catch (e: Exception) {
                Logger.e(TAG, "parse guardStatusUpdateUnicast fail", e)
            }
        }
        if (event.type() == "findYouImPlay" && event.name() == "familyEntranceRefreshUnicast") {
            // Re-requests the group chat entry so groupChatEnterLiveData reflects the refreshed
            // entrance.
            initGroupChatEnter()
        }
        if (event.type() == "TurnoverPbUnicast" && event.name() == "CurrencyCharge") {
            Logger.i(TAG, "has recharge behave check show anit fraud tip")
            // A recharge may push the total over the tip threshold, so the next check queries the
            // total again.
            needAntiFraudCheck = true
        }
    }


    /**
     * Example: the last fetch was 120 s ago and immediately is false, so diff = 120 000 < 300 000;
     * the log reports 180 s remaining and no request is made. A null response posts nothing.
     */
    fun querySessionItemAd(immediately: Boolean) {
        val diff: Long = (System.currentTimeMillis() - lastFetchAdTime)
        if (!immediately && diff < fetchIntervalMs) {
            Logger.i(TAG, "immediately $immediately, next fetch time is ${(fetchIntervalMs - diff)/1000}s after.")
            return
        }
        viewModelScope.launch {
            // The timestamp is taken before the request, so a failed or null response still blocks
            // non-immediate fetches for the next five minutes.
            lastFetchAdTime = System.currentTimeMillis()
            val resp = ChatRepository.fetchSessionItemAd()
            resp?.let {
                sessionAdLiveData.postValue(SessionItemAdHolder.Companion.AdItem(it.fakeAdBean, it.hongBaoAd, it.recvStatus, isFlipped))
            }
        }
    }

    /**
     * Shows the guide at most once on a new day, then further times on the same day while the
     * stored count stays below session_top_guide_show_time_per_day. The date and the count are
     * kept under two keys that include the uid, so each account counts separately. It is called
     * from an IO coroutine, so setting the LiveData value is moved onto Dispatchers.Main.
     */
    private fun showSessionTopTipsDialog(info: VipGuideRepository.VipSessionTopGuideInfo) {
        val dateKey = String.format("MSG_SESSION_TOP_GUIDE_SHOW_DATETIME_%s", AccountManager.getUid().toString())
        val lastShowTime = ufb88_2.ﶻ().ﵔ(dateKey, 0L)
        val now = System.currentTimeMillis()
        val isSameDay = DateUtils.isSameDay(lastShowTime, now)
        val countKey = String.format("MSG_SESSION_TOP_GUIDE_SHOW_TIME_%s", AccountManager.getUid().toString())
        Logger.i(TAG, "checkVipTopSession isSameDay:$isSameDay")
        if (!isSameDay) {
            ufb88_2.ﶻ().虜(dateKey, now)
            // A new day restarts the count at 1, since this first show counts.
            ufb88_2.ﶻ().虜(countKey, 1L)
            Logger.i(TAG, "checkVipTopSession showTipsDialog")
            viewModelScope.launch(Dispatchers.Main) {
                vipTopGuideLiveData.value = info
            }
        } else {
            val showTime = ufb88_2.ﶻ().ﵔ(countKey, 0L)
            Logger.i(TAG, "checkVipTopSession showTime:$showTime")
            // With no config the limit is -1, so no count of 0 or more passes and nothing more is
            // shown that day. Example: with a limit of 3 and a stored count of 1, the guide shows
            // and the count becomes 2.
            if (showTime < (vipGuideConfig?.session_top_guide_show_time_per_day ?: -1)) {
                Logger.i(TAG, "checkVipTopSession showTipsDialog")
                ufb88_2.ﶻ().虜(countKey, showTime + 1L)
                viewModelScope.launch(Dispatchers.Main) {
                    vipTopGuideLiveData.value = info
                }
            }
        }
    }

    /**
     * Runs only for users whose gender is 0. It needs a gap of at least getMaskedUserFetchInterval
     * since the last masked user with content, plus a short gap since the last response of any
     * kind, before it asks ChatRepository again.
     */
    fun checkMaskedUserInfo() {
        if (ServiceLocator.get(IUserService::class.java)?.getCurrentUserInfo()?.gender != 0) {
            Logger.i(TAG, "only female fetch masked user.")
            return
        }
        val currentTime = System.currentTimeMillis()

        val lastChosenMaskedUserTime = CommonPref.instance()?.getLong("key_masked_user_info_time", 0L) ?: 0L
        // 每天一条
        val fetchMaskedUserInterval = getMaskedUserFetchInterval()
        // With the default config the interval is 1440 min × 60 × 1000 = 86 400 000 ms. Example: a
        // masked user recorded 23 h ago gives 82 800 000 < 86 400 000, so the method returns.
        val interval = currentTime - lastChosenMaskedUserTime

        // The self-throttle is 1 000 ms when ufc9a_2.ﴯ is true and 60 000 ms otherwise. It is
        // compared against lastCheckMaskedTime.
        val intvSelf = if (ufc9a_2.ﴯ) {
            1000 // 1s
        } else {
            1000 * 60 // 分钟
        }

        Logger.i(TAG, "checkMaskedUserInfo fetchMaskedUserInterval = $fetchMaskedUserInterval, lastChosenMaskedUserTime = $lastChosenMaskedUserTime,delta $interval.")
        if (interval < fetchMaskedUserInterval) {
            Logger.i(TAG, "not the right time to alert, fetchMaskedUserInterval = $fetchMaskedUserInterval" + "lastChosenMaskedUserTime = $lastChosenMaskedUserTime")
            return
        } else if (currentTime - lastCheckMaskedTime < intvSelf) {
            Logger.i(TAG, "checkMaskedUserInfo not now, ignored.")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val response = ChatRepository.checkMaskedUserInfo()
            response?.let {
                lastCheckMaskedTime = System.currentTimeMillis()
                maskedUserLiveData.postValue(it)
                if (it.content.isNotEmpty()) {
                    // The pref time advances only for responses with content. Empty responses keep
                    // the daily gate open, while lastCheckMaskedTime still spaces out the retries.
                    CommonPref.instance()?.putLong("key_masked_user_info_time", lastCheckMaskedTime)
                }
            }
        }
    }

    /**
     * Returns the LiveData at once and fills it when the ChatRepository callback arrives, so every
     * call issues a new request.
     */
    fun getBannerItemData(): SafeLiveData<IMBannerData> {
        ChatRepository.getBannerList(3) {
            bannerLiveData.value = IMBannerData(it)
        }
        return bannerLiveData
    }

    /**
     * When logged out it starts the login flow from the top activity and stops. Otherwise it
     * writes every returned score on IO, then posts the recounted number of intimate sessions.
     */
    fun syncUserIntimacyHotList() {
        if (!AccountManager.isLogin()) {
            Logger.i(TAG, "getUserIntimacyHotList but not login")
            ServiceLocator.get(ILoginService::class.java)?.login(ActivityTracker.top())
            return
        }
        ChatRepository.getUserIntimacyHotList { intimateHotList ->
            viewModelScope.launch(Dispatchers.IO) {
                for (intimate in intimateHotList) {
                    IMDataRepository.updateIntimateScore(intimate.uid, intimate.intimateScore)
                }
                val size = IMDataRepository.getIntimateSessionListCount()
                intimateCountLiveData.postValue(size)
            }
        }
    }

    /**
     * Builds the main session pager. ChatSessionListPagingSource receives this ViewModel, and each
     * emitted PagingData is posted to sessionPagingLiveData.
     */
    fun getSessionListData() {
        sessionListJob?.cancel()
        sessionListJob = viewModelScope.launch {
            Logger.i(TAG, "getIntimateSessionListData start $orderByIntimate")
            // pageSize comes from remote config. prefetchDistance 4 loads more when the list is
            // within four items of a loaded edge, and with placeholders off, unloaded items are
            // not counted in the list.
            Pager(
                PagingConfig(
                    pageSize = AppConfigV2.getInt(AppConfigKey.PAGING_QUERY_SIZE),
                    prefetchDistance = 4,
                    enablePlaceholders = false
                )
            ) {
                ChatSessionListPagingSource(this@ChatSessionListViewModel)
            }.flow
                .flowOn(Dispatchers.IO)
                .onEach { }
                .cachedIn(viewModelScope)
                .distinctUntilChanged()
                .collectLatest {
                    // collectLatest cancels handling of an older emission when a newer PagingData
                    // arrives.
                    sessionPagingLiveData.postValue(it)
                }
        }
    }

    /**
     * The no-reply data is enabled only when a current user exists and has gender 0. The result is
     * also kept in unresponseData.
     */
    fun buildUnresponseData() : UnresponseData {
        val user = ServiceLocator.get(IUserService::class.java)?.getCurrentUserInfo()
        unresponseData = UnresponseData(user != null && user.gender == 0)
        return unresponseData
    }

    /**
     * Repairs a null value with an empty record, so the non-null assertion below holds.
     */
    fun getOrCreateVisitRecord(): VisitRecordData {
        if (visitRecordLiveData.value == null) {
            visitRecordLiveData.value = VisitRecordData("", 0, arrayOf())
        }
        return visitRecordLiveData.value!!
    }

    /**
     * Resets both page numbers and sets the page budgets: gender 1 gets 5 guard-me pages and 1
     * me-guard page, any other gender gets 1 and 5. The sync then walks through all guard-me pages
     * before any me-guard pages.
     */
    fun initGuardRelation() {
        guardMePage = 1
        meGuardPage = 1
        if (ServiceLocator.get(IUserService::class.java)?.getCurrentUserInfo()?.gender == 1) {
            guardMePagesLeft = 5
            meGuardPagesLeft = 1
        } else {
            guardMePagesLeft = 1
            meGuardPagesLeft = 5
        }
        Logger.i(TAG, "start syncGuardRelation")
        syncGuardRelationInner()
    }

    /**
     * Sends one request of 40 entries and, on success, calls itself again from the callback, which
     * gives a sequential chain. An empty page zeroes that list's budget, and a failed request ends
     * the whole chain. Example with budgets 5/1: guard-me pages 1 to 5 are fetched, then me-guard
     * page 1.
     */
    private fun syncGuardRelationInner() {
        if (guardMePagesLeft > 0) {
            ChatRepository.queryGuardRankList(IIMChatService.GuardRank.GUARDME, guardMePage, 40) { success, list, _, _ ->
                if (success) {
                    if (list.isNotEmpty()) {
                        IMDataRepository.upDataGuardStatus(list.map { it.uid }, true)
                    } else {
                        guardMePagesLeft = 0
                    }
                    syncGuardRelationInner()
                }
            }
            // Each issued request uses up one page of the budget and moves the page number forward
            // for the next request.
            guardMePagesLeft -= 1
            guardMePage++
        } else if (meGuardPagesLeft > 0) {
            ChatRepository.queryGuardRankList(IIMChatService.GuardRank.MEGUARD, meGuardPage, 40) { success, list, _, _ ->
                if (success) {
                    if (list.isNotEmpty()) {
                        IMDataRepository.upDataGuardStatus(list.map { it.uid }, true)
                    } else {
                        meGuardPagesLeft = 0
                    }
                    syncGuardRelationInner()
                }
            }
            meGuardPagesLeft -= 1
            meGuardPage++
        }
        Logger.i(TAG, "start syncGuardRelationInner")
    }

    /**
     * Applies to the pagingData already held; no new pager is created.
     */
    fun setIntimateFilter(intimateFilter: Boolean) {
        this.intimateFilter = intimateFilter
        updateIntimateSessionListData()
    }

    /**
     * Stops when the user already has SENIOR VIP, when the guide is disabled or missing, when
     * there is no target (uid 0), or when intimacy is below the threshold, which defaults to 20.
     * Otherwise it waits for the target's session to exist before asking showSessionTopTipsDialog
     * to show the guide.
     */
    fun checkVipTopSession() {
        Logger.i(TAG, "checkVipTopSession")
        if (vipGuideConfig == null) {
            vipGuideConfig = AppConfigV2.get(AppConfigKey.VIP_GUIDE_CONFIG, VipGuideConfig::class.java)
        }
        if (VipLevelHelper.hasVipLevel(UserVipLevel.SENIOR)) {
            return
        }
        if (vipGuideConfig?.session_top_guide_enable != true) {
            return
        }
        val vipSessionTopGuideInfo = VipGuideRepository.getTopGuideInfo() ?: return
        val targetUid = vipSessionTopGuideInfo.targetUid
        val intimacyValue = vipSessionTopGuideInfo.intimacyValue
        if (targetUid == 0L) {
            return
        }
        Logger.i(TAG, "checkVipTopSession intimacyValue:$intimacyValue")
        if (intimacyValue < (vipGuideConfig?.session_top_guide_intimacy ?: 20)) {
            return
        }

        // The guide info is cleared before the session lookup, so this info gets no second attempt
        // even if the target never shows up in the database.
        VipGuideRepository.clearTopGuide()

        Logger.i(TAG, "checkVipTopSession targetUid:$targetUid intimacyValue:$intimacyValue")

        viewModelScope.launch(Dispatchers.IO) {
            val topSession = IMDataRepository.queryTopSessionFromDb()
            // If the target is already the top session, no guide is needed.
            if (topSession?.getUser()?.uid == targetUid) {
                return@launch
            }
            // 0..10 is inclusive, so there are up to 11 lookups, each failed one followed by a 1 s
            // delay, which is about 11 s at most.
            for (i in 0..10) {
                val session = IMDataRepository.querySessionWithUser(targetUid)
                if (session?.getUser() != null) {
                    showSessionTopTipsDialog(vipSessionTopGuideInfo)
                    break
                }
                delay(1000)
            }
        }

    }

    /**
     * Collects sessions from the three enabled rules, deletes them on IO, and posts loading = true
     * only when there is something to delete.
     */
    fun checkDeleteSession(isFromDialog: Boolean) {
        Logger.i(TAG, "checkDeleteSession:$isFromDialog")
        if (deleteCheckRunning) {
            return
        }
        // Nothing in this class sets the flag back to false, so after the first call every later
        // call returns early, including when the config is missing.
        deleteCheckRunning = true

        val config = AppConfigV2.get(AppConfigKey.TIMEOUT_SESSION_CONFIG, TimeoutSessionConfig::class.java)
        if (config != null) {
            Logger.i(TAG, "checkDeleteSession = $config")
            MainTaskRunner.runOnMain({
                viewModelScope.launch(Dispatchers.IO) {
                    // If all three rules are disabled, nothing is queried.
                    if (!config.deleteLongTimeSessionEnable && !config.deleteNotReceiveReplyEnable && !config.deleteBelowIntimacyEnable) {
                        return@launch
                    }

                    val sessions: MutableList<Session> = ArrayList()
                    // The rule lists are merged in this order: no reply received, intimacy too
                    // low, then timed out. Each collected entry is passed to deleteSession.
                    sessions.addAll(deleteNotReceiveReplySessions(config))
                    deleteTooLow(config)?.let { sessions.addAll(it) }
                    sessions.addAll(deleteTimeoutSessions(config))

                    if (sessions.isEmpty()) {
                        Logger.i(TAG, "checkDeleteSession no need to delete")
                    } else {
                        loadingLiveData.postValue(true)
                    }
                    sessions.forEach { IMDataRepository.deleteSession(it) }
                }
            })
        }
    }

    /**
     * Returns an empty list when the rule is disabled, so the caller can always add the result.
     */
    private suspend fun deleteNotReceiveReplySessions(config: TimeoutSessionConfig): List<Session> {
        return if (config.deleteNotReceiveReplyEnable) {
            Logger.i(TAG, "checkDeleteSession notReceiveReplySessions minute:${config.deleteNotReceiveReplyMinute}")
            val list = IMDataRepository.getLongTimeNotReceiveReplySessions(config.deleteNotReceiveReplyMinute)
            Logger.i(TAG, "checkDeleteSession notReceiveReplySessions size ${list.size}")
            list
        } else {
            ArrayList()
        }
    }

    private suspend fun deleteTooLow(config: TimeoutSessionConfig): List<Session>? {
        return if (config.deleteBelowIntimacyEnable) {
            Logger.i(TAG, "checkDeleteSession deleteTooLowSession intimacy:${config.deleteBelowIntimacy}")
            // This rule uses timeoutMinute together with the intimacy floor, and its query may
            // return null, which the caller skips.
            val list = IMDataRepository.getTooLowIntimacySessions(config.timeoutMinute, config.deleteBelowIntimacy)
            Logger.i(TAG, "checkDeleteSession deleteTooLowSession size:${list?.size}")
            list
        } else {
            ArrayList()
        }
    }

    /**
     * Timed-out sessions are selected by deleteLongTimeMinute together with the
     * deleteLongTimeIntimacy value.
     */
    private suspend fun deleteTimeoutSessions(config: TimeoutSessionConfig): List<Session> {
        return if (config.deleteLongTimeSessionEnable) {
            Logger.i(TAG, "checkDeleteSession deleteTimeoutSessions minute:${config.deleteLongTimeMinute}")
            val list = IMDataRepository.getTimeoutSessions(config.deleteLongTimeMinute, config.deleteLongTimeIntimacy)
            Logger.i(TAG, "checkDeleteSession deleteTimeoutSessions size ${list.size}")
            list
        } else {
            ArrayList()
        }
    }

    /**
     * Users with gender 0 query with the unread-only flag true, everyone else with false. Each
     * session gets an unread count of 0 and a last-read time of Int.MAX_VALUE, then all are saved
     * in one update. The callback runs on the IO dispatcher, and only when a current user exists
     * and the query returned a list.
     */
    fun markAllRead(function: (() -> Unit)?) {
        Logger.i(TAG, "markAllRead")
        viewModelScope.launch(Dispatchers.IO) {
            val user = ServiceLocator.get(IUserService::class.java)?.getCurrentUserInfo() ?: return@launch
            val sessions = if (user.gender == 0) IMDataRepository.getAllUnReadSessionByUnReadOnly(true) else IMDataRepository.getAllUnReadSessionByUnReadOnly(
                false
            )

            sessions?.let {
                it.forEach { session ->
                    session.unreadCount = 0
                    session.lastReadMessageTime = Int.MAX_VALUE.toLong()
                }
                IMDataRepository.updateSessions(it.toTypedArray())
                function?.invoke()
            }
        }
    }

    /**
     * Users with gender 0 get the latest session that received a reply, everyone else gets the
     * latest session. If there is no current user, isFemale is false.
     */
    suspend fun queryLatestSession(): Session? {
        val isFemale = ServiceLocator.get(IUserService::class.java)?.getCurrentUserInfo()?.gender == 0
        return if (isFemale) {
            IMDataRepository.getLastestRecieveReplySessionByUnReadOnly(false)
        } else {
            IMDataRepository.getLastestSessionByUnReadOnly(false)
        }
    }

    /**
     * After clearing, page 1 of recent visitors is requested again so the visitor state is
     * refreshed.
     */
    fun clearRecentVisitors() {
        Logger.i(TAG, "clearRecentVisitorsTips")
        val iimChatService = ServiceLocator.get(IIMChatService::class.java)
        iimChatService?.clearRecentVisitors()
        //重新请求最近访客数据
        ChatRepository.getRecentVisitors(1, null)
    }

    /**
     * Passing true sets true. Passing false does not force false: it falls back to the persisted
     * preference. Example: the preference is true and the argument is false, so orderByIntimate
     * stays true.
     */
    fun switchIsOrderByIntimate(isOrderByIntimate: Boolean, latestReceiveMessageReplySession: Session? = null) {
        orderByIntimate = if (isOrderByIntimate) {
            isOrderByIntimate
        } else {
            orderByIntimateLiveData.value ?: false
        }

        // The given session is saved as passed, whatever order was chosen.
        latestReceiveMessageReplySession?.let { session ->
            IMDataRepository.updateSessions(arrayOf(session))
        }
        Logger.i(TAG, "switchIsOrderByIntimate $isOrderByIntimate isOrderByIntimate$orderByIntimate")
    }

    fun getCustomerServiceData() {
        viewModelScope.launch {
            val resp = ChatRepository.getCustomerServiceData()
            resp?.let {
                customerServiceLiveData.postValue(CustomerServiceEntry(it))
            }
        }
    }

    fun queryHighPotentialEntrance() {
        ChatRepository.queryHighPotentialEntrance {
            highPotentialLiveData.value = it
        }
    }

    /**
     * The config value is in seconds and is multiplied by 1000 to compare against a ms difference.
     * The timestamp is updated before the work starts, so a failing sync still waits out the full
     * window.
     */
    fun syncIntimateSessionUserLoginStatus() {
        if ((System.currentTimeMillis() - lastIntimateSyncTime) < AppConfigV2.getInt(AppConfigKey.SYNC_INTIMATE_SESSION_USER_STATUS) * 1000) {
            Logger.i(TAG, "updateIntimateSessionUserLoginStatus请求太频繁了，3分钟内最多同步一次")
            return
        }
        lastIntimateSyncTime = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            val limit = AppConfigV2.getInt(AppConfigKey.SYNC_INTIMATE_USER_LOGIN_STATUS_LIMIT)
            // Sessions without a user are dropped before the limit is applied, so up to limit
            // users are taken from the sessions that have one.
            val users = IMDataRepository.getIntimateSessionList().filter { it.getUser() != null }.take(limit).map { it.getUser()!! }.toMutableList()
            queryUserLoginStatus(users)
        }
    }

    /**
     * Needs a current user. Each emission is stored in pagingData and then run through the
     * intimate filter into pagingLiveData.
     */
    fun getIntimateSessionListData() {
        if (ServiceLocator.get(IUserService::class.java)?.getCurrentUserInfo() == null) {
            return
        }
        intimateSessionJob?.cancel()
        intimateSessionJob = viewModelScope.launch {
            Logger.i(TAG, "getIntimateSessionListData start $orderByIntimate")
            Pager(
                PagingConfig(
                    pageSize = AppConfigV2.getInt(AppConfigKey.PAGING_QUERY_SIZE),
                    prefetchDistance = 4,
                    enablePlaceholders = false
                )
            ) {
                ChatSessionListPagingSource(this@ChatSessionListViewModel)
            }.flow
                .flowOn(Dispatchers.IO)
                .onEach { }
                .cachedIn(viewModelScope)
                .distinctUntilChanged()
                .collectLatest {
                    setPagingData(it)
                    updateIntimateSessionListData()
                }
        }
    }

    /**
     * The filter is applied lazily on the held PagingData. When there is nothing to filter from,
     * pagingData is null and the LiveData is set to null.
     */
    private fun updateIntimateSessionListData() {
        if (intimateFilter) {
            pagingLiveData.value = pagingData?.filter { sessionWithUser ->
                val isVisible = sessionWithUser.getInvisibleRecord()?.isInvisible2Me() != 1
                isVisible && userStatusFilter.contains(sessionWithUser.getUser()?.userStatus)
            }
        } else {
            pagingLiveData.value = pagingData
        }
    }

    /**
     * Sends at most 20 uids per request, and each callback asks for the rest. Example: 45 users
     * give batches of 20, 20 and 5, and the call with the empty remainder returns.
     */
    private fun queryUserLoginStatus(users: List<User>) {
        Logger.i(TAG, "queryUserLoginStatus 分页查询${users.size}")
        var queryUsers: List<User>
        if (users.size > 20) {
            queryUsers = users.subList(0, 20)
        } else {
            if (users.isEmpty()) {
                return
            }
            queryUsers = users
        }
        ChatRepository.queryUserLoginStatus(queryUsers.map { it.uid }.toLongArray()) { resp ->
            viewModelScope.launch(Dispatchers.IO) {
                queryUsers.forEach { user ->
                    resp.loginInfo?.firstOrNull { it.uid == user.uid }?.let { info ->
                        user.userStatus = info.onlineStatus
                    }
                    userMap[user.uid] = user
                }
                IMDataRepository.updateUsers(queryUsers)
            }
            // The next batch is requested straight from the callback, without waiting for this
            // batch's IO write to finish.
            queryUserLoginStatus(users.subList(queryUsers.size, users.size))
        }
    }

    /**
     * A null value stays null; from its initial false the value alternates false → true → false.
     */
    fun switchUnReadOnly(session: Session? = null) {
        val oldValue = unreadOnlyLiveData.value
        unreadOnlyLiveData.value = oldValue?.let { !it }
        Logger.i(TAG, "switchUnReadOnly ${unreadOnlyLiveData.value}")
    }

    /**
     * Runs only for female users with a non-zero uid, and queries at most once per calendar day as
     * judged by IUserService.getNowTime. A missing timestamp counts as 0, so the first call always
     * queries.
     */
    fun getImTabTip() {
        if (BooleanUtil.isFemale(ServiceLocator.get(IUserService::class.java)?.currentIsFemale()) && AccountManager.getUid() != 0L) {
            val lastShowTimestamp =
                shared.getLong("${AccountManager.getUid()}_show_im_tab_tips_timestamp", 0L)
            val now = ServiceLocator.get(IUserService::class.java)?.getNowTime() ?: 0L
            if (lastShowTimestamp == 0L || (lastShowTimestamp != 0L && !DateUtils.isSameDay(
                    lastShowTimestamp, now
                ))
            ) {
                Logger.i(TAG, "getImTabTip queryImTabTips")
                viewModelScope.launch(Dispatchers.IO) {
                    val response = ChatRepository.getImTabTip().data()
                    response?.let {
                        Logger.i(TAG, "getImTabTip queryImTabTips resp")
                        if (it.show) {
                            imTabTipLiveData.value = it
                        }
                        // The timestamp is saved whenever a response arrives, even when show is
                        // false, so a "don't show" answer also uses up that day.
                        shared.putLong("${AccountManager.getUid()}_show_im_tab_tips_timestamp", ServiceLocator.get(IUserService::class.java)?.getNowTime() ?: 0L)
                    }
                }
            }
        }
    }

    /**
     * Skips the query for good once the per-uid flag is set. Otherwise it shows the tip when the
     * total recharge reaches the configured amount, and with no config the threshold is 0.
     */
    fun checkNeedToShowAntiFraudTipDialog() {
        if (needAntiFraudCheck) {
            needAntiFraudCheck = false
            Logger.i(TAG, "checkNeedToShowAntiFraudTipDialog")
            viewModelScope.launch(Dispatchers.IO) {
                if (KvUtil.get().getBoolean(spKeyPrefix + AccountManager.getUid())) {
                    return@launch
                }
                val response = ChatRepository.queryTotalRecharge().data()
                response?.let {
                    Logger.i(TAG, "checkNeedToShowAntiFraudTipDialog ${it.amount} ${anitFraudTip?.rechargeAmount}")
                    if (it.amount >= (anitFraudTip?.rechargeAmount ?: 0)) {
                        antiFraudVisibleLiveData.value = true
                        // The flag is written only after the tip is shown, so an amount below the
                        // threshold is checked again the next time the check is armed.
                        KvUtil.get().putBoolean(spKeyPrefix + AccountManager.getUid(), true)
                    }
                }
            }
        }
    }

    fun getApplyNumLiveData(): MutableLiveData<Int>? {
        return ServiceLocator.get(IGroupChatConfigureService::class.java)?.getApplyNum()
    }

    fun getFamilySessionLiveData(): LiveData<FamilySessionInfo>? {
        return ServiceLocator.get(IIMChatService::class.java)?.familySessionLiveData
    }

    fun getIntimateSessionUserCount() {
        Logger.i(TAG, "getIntimateSessionUserCount")
        viewModelScope.launch(Dispatchers.IO) {
            val count = IMDataRepository.getIntimateSessionListCount()
            Logger.i(TAG, "getIntimateSessionUserCount count $count")
            intimateCountLiveData.postValue(count)
        }
    }

    @MessageBinding
    fun onLocalLogoutEvent(event: LocalLogoutMessage) {
        recommendUids.clear()
    }

    @MessageBinding
    fun onLogoutEvent(event: LogoutEvent) {
        // Clears the sync throttle so the next account can sync login status at once.
        lastIntimateSyncTime = 0L
    }

    /**
     * Runs on the main looper and shows one dialog per call for the first queued uid. Tapping chat
     * opens ChatActivity for that uid with ChatFrom.SPECIAL_FATE.
     */
    fun showSpecialFateDialogNeed(context: Context) {
        mainHandler.post {
            recommendUids.getOrNull(0)?.let { uid ->
                recommendUids.remove(uid)
                (context as? BaseActivity)?.let { activity ->
                    val dialog = SpecialFateDialog()
                    dialog.setOnChatClick {
                        ChatActivity.navigate(context, uid, ChatFrom.SPECIAL_FATE)
                    }
                    activity.showDialog(dialog)
                }
            }
        }
    }

    fun updateFlippedSession() {
        viewModelScope.launch(Dispatchers.IO) {
            IMDataRepository.updateFlippedSession()
        }
    }

    fun getSessionPagingLiveData(): SafeLiveData<PagingData<SessionWithUsers>> {
        return sessionPagingLiveData
    }

    fun setPagingData(pagingData: PagingData<SessionWithUsers>?) {
        this.pagingData = pagingData
    }

    /**
     * Copies the latest visitor response into the existing VisitRecordData: unread sum, first
     * visitor's nickname and the user array. A null response resets those fields to 0, an empty
     * name and an empty array.
     */
    fun observeVisitor(lifecycleOwner: LifecycleOwner) {
        ServiceLocator.get(IIMChatService::class.java)?.visitorLiveData?.observe(lifecycleOwner, Observer<GirgirUser.GetRecentVisitorsTipsResp?> { resp ->
            resp?.let {
                val value = visitRecordLiveData.value
                value?.unReadSum = it.size
                value?.visiter = it.userInfos.getOrNull(0)?.nickName ?: ""
                value?.users = it.userInfos
                // The same mutated object is set again so that observers are notified of the
                // change.
                visitRecordLiveData.value = value
            } ?: run {
                val value = visitRecordLiveData.value
                value?.unReadSum = 0
                value?.visiter = ""
                value?.users = arrayOf()
                visitRecordLiveData.value = value
            }
        })
    }

    fun getMaskedUserFetchInterval(): Int {
        val config = AppConfigV2.get(AppConfigKey.IM_TAB_CONFIG, IMTabConfig::class.java)
        // Config minutes are converted to ms; the default of 1440 minutes gives 86 400 000 ms.
        return (config?.maskedUserInfoInterval ?: 1440) * 60 * 1000
    }

    /**
     * Posts whatever ChatRepository reports for the group chat entry, wrapped in a new
     * GroupChatEntry.
     */
    fun initGroupChatEnter() {
        ChatRepository.getGroupChatEnter {
            groupChatEnterLiveData.postValue(GroupChatEntry(it))
        }
    }

    companion object {
        private const val TAG = "ChatSessionListViewModel"
    }

}
