package com.dorvarex.girgir.im.ui.chat

import account.AccountManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.dorvarex.girgir.commonresource.util.FreeSpaceMonitor
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.DateUtils
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.entity.VipGuideConfig
import com.dorvarex.girgir.im.data.entity.config.FreeVoucherTipsConfig
import com.dorvarex.girgir.im.impl.VipInfoRepository
import com.dorvarex.girgir.profile.api.UserVipLevel
import com.yy.spf.proto.nano.SpfMission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import log.Logger
import tv.athena.util.ufb88_2
import vip.SubType

/**
 * 专门处理会话列表中的特定业务
 */
class ChatBusinessViewModel : ViewModel() {
    companion object {
        private const val TAG = "ChatBusinessViewModel"
        private const val KEY_CLOSED_TIME = "close_banner_time"
    }

    private var targetUid = -1L
    private var user: User? = null

    var canRefresh = true
    private var guardPanelLoading = true

    private var vipGuideConfig: VipGuideConfig? = null

    private var sessionLoaded = false

    private var guideChecked = false

    lateinit var userLiveData: SafeLiveData<User>

    lateinit var blockStatusData: SafeLiveData<Boolean>

    lateinit var flagLiveData: SafeLiveData<Boolean>

    lateinit var gameplayListLiveData: SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>

    lateinit var activityListLiveData: SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>

    private var giftLockEnabled = false

    lateinit var flippedChatConfigLiveData: SafeLiveData<FindYouPrivilege.GetFlippedChatConfigResp>

    lateinit var missionProgressLiveData: SafeLiveData<SpfMission.MissionProgressMsg>

    private lateinit var msgReadGuideShowDateTimeKey: String

    lateinit var countLiveData2: SafeLiveData<Int>

    private var timerJob: Job? = null

    lateinit var messagePagesLiveData: SafeLiveData<PagingData<MsgWithUser>>

    lateinit var uidListLiveData: SafeLiveData<List<Long>>

    lateinit var latestUnReceiveMsgLiveData: SafeLiveData<LatestUnReceiveMsg>

    fun getLatestUnReceivedGift(): SafeLiveData<LatestUnReceiveMsg> {
        Logger.debug(TAG, "getLatestUnReceivedGift")
        // Cancelling the previous job first means repeated calls never leave two collectors
        // posting into the same live data.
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
                        // Resetting the start time makes each logged cost the gap since the
                        // previous emission; the first one is measured from when collection began.
                        startTime = endTime
                        latestUnReceiveMsgLiveData.postValue(LatestUnReceiveMsg(sessionWithMsg))
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return latestUnReceiveMsgLiveData
    }

    // 检查是否符合领取免费语音/视频通话卡条件
    private var freeVideoFlag = false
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
        // Only an explicit false stops here; a missing config still passes.
        if (freeVideoFlag || showTips?.enable == false) {
            Logger.info(TAG, "not enable $freeVideoFlag ${showTips?.enable}")
            return
        }
        // Type 2 is treated as a system user; either the cached user or the live user being one
        // skips the check.
        if (user?.userType == 2 || userLiveData.value?.userType == 2) return
        // The flag is set before the async daily check, so this check runs at most once per view
        // model, even when the same-day rule then stops it.
        freeVideoFlag = true
        viewModelScope.launch(Dispatchers.IO) {
            // The key is formatted with the uid, so the once-per-day limit is tracked per account.
            val dateKey = String.format(msgReadGuideShowDateTimeKey, AccountManager.getUid().toString())
            val lastTime = ufb88_2.ﶻ().ﵔ(dateKey, 0L)
            val currentTime = System.currentTimeMillis()
            val isSameDay = DateUtils.isSameDay(lastTime, currentTime)
            Logger.debug(TAG, "checkFreeVideoVoucher isSameDay:$isSameDay")
            if (isSameDay) return@launch
            ufb88_2.ﶻ().虜(dateKey, currentTime)
            // Notification goes to the main thread; the tips go back to IO.
            withContext(Dispatchers.Main) {
                notifyFreeVoucherMain()
            }
            withContext(Dispatchers.IO) {
                showFreeVoucherTips(showTips)
            }
        }
    }

    private var freeVoucherPending = false

    fun getSessionSendMsgCount(): SafeLiveData<Int> {
        // Collection starts only while no count has been posted yet.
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
     * 检查vip到期提醒及消息已读引导
     */
    private var guardInviteSent = false
    fun checkVipGuide(user: User?) {
        if (guardInviteSent) return
        if (user?.userType == 2) return
        // The flag is set before the login check, so a call made while logged out still blocks
        // every later call.
        guardInviteSent = true

        if (AccountManager.getUid() == 0L || !AccountManager.isLogin()) {
            Logger.debug(TAG, "checkVipGuide not login returl")
            return

        }

        if (vipGuideConfig?.vip_before_expire_tips_enable == true ||
            vipGuideConfig?.vip_after_expire_tips_enable == true
        ) {
            viewModelScope.launch(Dispatchers.IO) {
                val userVipInfo = VipInfoRepository.fetchUserVipInfo()
                userVipInfo?.let {
                    // A missing level info or a zero timestamp both mean there is no expiry to
                    // remind about.
                    val expireTime = it.vipLevelInfo?.expireTimestamp ?: 0L
                    if (expireTime == 0L) {
                        Logger.debug(TAG, "checkVipGuide expireTime == 0")
                        return@let
                    }

                    checkVipExpireTips(expireTime, it.vipLevelInfo?.vipLevel == UserVipLevel.NORMAL.level)
                }
            }
        }
        // The read guide runs whether or not the expiry tips are enabled.
        if (!SubType.isHighSVip(UserVipLevel.SENIOR)) {
            checkVipMsgReadGuide()
        }
    }

    /**
     * 是否展示Banner
     */
    fun shouldShowBanner(): Boolean {
        val isSystem = userLiveData.value?.userType == 2
        if (isSystem) {
            Logger.debug(TAG, "system user no need to show banner, ignored.")
            return false
        }

        // 增加时间间隔判断
        val closedTime = ufb88_2.滑().ﵔ(KEY_CLOSED_TIME, 0L)
        // A banner that was never closed is always shown.
        if (closedTime <= 0) return true

        val currentTime = System.currentTimeMillis()
        val deltaTime = currentTime - closedTime
        Logger.debug(TAG, "close time = $closedTime , delta time = $deltaTime")
        // The config value is in seconds and is scaled to milliseconds. For example, a value of
        // 3600 hides the banner for 3,600,000 ms after it was closed.
        return if (deltaTime < AppConfigV2.getInt(AppConfigKey.IM_BANNER_COOLING_TIME) * 1000)
            false
        else
            true
    }

    private var bannerShowing = false
}
