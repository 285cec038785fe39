package com.dorvarex.girgir.im.ui.chat

import android.text.Html
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.isTrue
import com.dorvarex.girgir.framework.widget.MarqueeTextView
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.ui.chat.bean.ChatAlertScrollTextBean
import com.dorvarex.girgir.im.ui.dialog.IntimateChatDialog
import com.dorvarex.girgir.im.ui.dialog.SameGenderIntimateExplainDialog
import com.dorvarex.girgir.im.ui.widget.ChatBackgroundView
import com.opensource.svgaplayer.SVGAImageView
import kotlinx.coroutines.flow.ﵔ
import kotlinx.coroutines.flow.ￗ
import kotlinx.coroutines.launch
import kotlinx.coroutines.ufede
import log.Logger
import service.ServiceLocator

class ChatFragment : AbsBaseFragment() {

    private var viewModel: ChatBusinessViewModel? = null
    private val logTag = ""

    override fun initObservers() {
        super.initObservers()
        prepareObservers()

        viewModel?.homeRefreshLiveData()?.observe(this) {
            onHomeRefresh(it)
        }

        viewModel?.freeMsgNumLiveData()?.observe(this) {
            onFreeMsgNumChanged(it)
        }

        viewModel?.sessionLiveData()?.observe(this) {
            hideControlsForSystemUser(it)
        }

        viewModel?.pagingLiveData()?.observe(this) { pagingData ->
            onPagingDataChanged(pagingData)
        }

        viewModel?.chatHideLiveData()?.observe(this) {
            onChatHideChanged(it)
        }

        viewModel?.userCardMsgLiveData()?.observe(this) { user ->
            onUserCardMsg(user)
        }

        // Written by the load-state listener and read by the layout listener; both lambdas share
        // this one captured variable.
        var loadingData = 0L
        // Defaults to 0 when the config or the key is absent; it is read once, when the observers
        // are set up.
        val enableImFastScroll = AppConfigV2.getJsonObject(AppConfigKey.COMMON_CONFIG)?.optInt("enableImFastScroll", 0) ?: 0

        adapter.addLoadStateListener { loadState ->
            loadingData = onLoadStateChanged(loadState, loadingData)
        }

        view?.findViewById<ChatRecyclerView>(R.id.rv_chat)?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onChatLayoutChanged(enableImFastScroll, loadingData, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }

        viewModel?.targetUserLiveData()?.observe(this) {
            onTargetUserChanged(it)
        }

        // Checked once at setup, so the flipped-chat observers are never added later if the config
        // turns on afterwards.
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) == 1) {
            viewModel?.flippedChatLiveData()?.observe(this) {
                onFlippedChatChanged(it)
            }

            viewModel?.missionProgressLiveData()?.observe(this) {
                updateMissionProgress(it)
            }
        }

        viewModel?.userIntimacyData?.observe(this) {
            onUserIntimacyChanged(it)
        }

        viewModel?.showIntimacyLiveData()?.observe(this) {
            showUserIntimacy(it)
        }

        viewModel?.activitiesLiveData(false)?.observe(this) {
            onActivitiesChanged(it)
        }

        observeNextUnread()

        Logger.info(logTag, "initObservers queryIMGames")
        viewModel?.imGamesLiveData()?.observe(this) {
            onImGamesChanged(it)
        }

        // Bound to the view lifecycle, unlike most observers here, so it is removed when the view
        // is destroyed.
        viewModel?.levelLiveData()?.observe(viewLifecycleOwner) {
            onLevelChanged(it)
        }

        viewModel?.loadChatInfo()

        viewModel?.businessCardLiveData()?.observe(this) { resp ->
            showUserProfileCard(resp)
        }

        // 观察执意亲密关系解锁消息
        viewModel?.unLockCouplesLiveData()?.observe(this) { notice ->
            onUnLockCouplesCast(notice)
        }

        viewModel?.firstSendCountLiveData()?.observe(this) {
            onFirstSendCountChanged(it)
        }

        viewModel?.hotTopicsLiveData()?.observe(this) {
            onHotTopicsChanged(it)
        }

        ServiceLocator.instance?.getService(IIMChatService::class.java)?.unreadAllCount?.observe(this) {
            updateUnreadCount(it)
        }

        // viewModel must be set before this runs; the !! throws inside the coroutine otherwise,
        // unlike the null-safe calls elsewhere.
        lifecycleScope.launch(ufede.ﶻ()) {
            IMDataRepository.getSessionRecieveMsgCountFlow(viewModel!!.getTargetUid())
                ?.ￗ {
                    it.toIntOrNull() ?: 0 > 0
                }
                ?.ﵔ {
                    onSessionReceiveMsgCount(it)
                }
        }

        viewModel?.observeFreeVideo(viewLifecycleOwner) {
            onFreeVideoTimeChanged(it)
        }

        // 守护关系
        viewModel?.guardRelationLiveData()?.observe(viewLifecycleOwner) { it ->
            onGuardRelationChanged(it)
        }

        viewModel?.queryGuardRelation()

        viewModel?.guardBadgeLiveData()?.observe(this) {
            onGuardBadgeChanged(it)
        }

        viewModel?.freeVideoVoucherLiveData()?.observe(this) {
            onFreeVideoVoucherChanged(it)
        }
    }


    fun openFlippedChat(toast: String) {
        // Exceptions thrown by the openFlippedChat call are logged and not rethrown.
        try {
            viewModel?.openFlippedChat {
                onFlippedChatOpened(toast)
            }
        } catch (e: Exception) {
            Logger.info(logTag, "openFlippedChat exception:${e.message}")
            e.printStackTrace()
        }
    }



    fun initBackgroundPriority() {
        view?.findViewById<ChatBackgroundView>(R.id.cbv_background)?.setPreviousPriorityListener { priority ->
            if (priority == ChatBackgroundView.BackgroundPriority.FLIPPED_CHAT_PRIORITY.type) {
                requireView().findViewById<SVGAImageView>(R.id.svga_intimate).stopAnimation()
                requireView().findViewById<SVGAImageView>(R.id.svga_intimate).isVisible = false
            }
        }


        viewModel?.guardBackgroundLiveData()?.observe(this) {
            applyGuardBackground(it)
        }
    }

    fun showAntiFraudTips() {
        val isAntiFraudTips = AppConfigV2.getBoolean(AppConfigKey.IM_ANTI_FRAUD_TIPS_OPEN)
        val imAlertScrollTextBean = AppConfigV2.getObject(AppConfigKey.IM_ALERT_SCROLL_TEXT, ChatAlertScrollTextBean::class.java)
        // Gender 0 counts as female; unknown user info falls back to the male text list.
        val isFemale = viewModel?.getUserInfo()?.gender == 0
        val alertTextList = if (isFemale) imAlertScrollTextBean?.imFemaleAlertText else imAlertScrollTextBean?.imMaleAlertText
        // isTrue() turns the null from a missing list or config into false.
        if (isAntiFraudTips && alertTextList?.isNotEmpty().isTrue()){
            var antiFraudTipsShowTimes = 0
            var scrollCount = 0
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips)
                .setOnScrollTextFinishListener {
                    // Covers a scrollNum that is missing, zero or already reached: the finished
                    // scroll is not followed by new text.
                    if (scrollCount >= (imAlertScrollTextBean?.scrollNum ?: 0)) {
                        return@setOnScrollTextFinishListener
                    }
                    // Moves to the next alert after each finished scroll; passing the last index
                    // wraps to 0 and counts one full cycle. With 3 texts and scrollNum 2, indices
                    // 0,1,2,0,1,2 show, then it stops.
                    antiFraudTipsShowTimes += 1
                    if (antiFraudTipsShowTimes > alertTextList!!.size - 1) {
                        antiFraudTipsShowTimes = 0
                        scrollCount += 1
                        // The check is repeated after wrapping so the last cycle does not show
                        // index 0 again.
                        if (scrollCount >= (imAlertScrollTextBean?.scrollNum ?: 0)) {
                            return@setOnScrollTextFinishListener
                        }
                    }
                    requireView().findViewById<LinearLayout>(R.id.ll_anti_fraud_tips).isVisible = true
                    requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).text = Html.fromHtml(alertTextList[antiFraudTipsShowTimes])
                }
            requireView().findViewById<LinearLayout>(R.id.ll_anti_fraud_tips).isVisible = true
            // The non-empty check above guarantees index 0 exists and that imAlertScrollTextBean
            // is non-null.
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).text = Html.fromHtml(alertTextList!![0])
            // The config value is in seconds and the view takes milliseconds, e.g. 8 becomes 8000.
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).setScrollScreenWidthTime(imAlertScrollTextBean!!.scrollScreenWidthTime * 1000)
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).isScreenWidthScroll(true)
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).startScroll()
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).setOnClickListener {
                onPunishClick(it)
            }
        } else {
            Logger.info(logTag, "isAntiFraudTips is not open $isAntiFraudTips")
        }
    }

    fun showIntimateDialog() {
        // The third field is "1" in support mode and "2" otherwise; an unknown gender is sent as
        // an empty string.
        ServiceLocator.instance.getService(IHiido::class.java)
            ?.sendEvent("30700", "0001", if (viewModel?.isSupportMode() == true) "1" else "2", "${viewModel?.getUserInfo()?.gender ?: ""}")

        // If neither gender is loaded, null == null picks the same-gender explain dialog; userType
        // 2 also always takes that path.
        if (viewModel?.getUserInfo()?.gender == viewModel?.targetUserLiveData()?.value?.gender ||
            viewModel?.targetUserLiveData()?.value?.userType == 2) {
            SameGenderIntimateExplainDialog().setData(
                viewModel?.userIntimacyData?.value?.intimacy ?: 0L,
                viewModel?.targetUserLiveData()?.value?.avatarUrl ?: "",
                viewModel?.getTargetUid() ?: 0L
            ).show(this)
        } else {
            IntimateChatDialog().setData(
                viewModel?.userIntimacyData?.value?.intimacy ?: 0L,
                viewModel?.getTargetUid() ?: 0L
            ).show(this)
        }
    }
}
