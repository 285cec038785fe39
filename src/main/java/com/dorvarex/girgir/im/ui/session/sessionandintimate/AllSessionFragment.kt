/*
 * Shows the conversation list: a paged list of chat sessions merged into one SessionAdapter with
 * extra entry rows for the family group chat, visit record, unanswered-reply entrance,
 * advertisement, customer service, group chat square, one-key protection and banner. The
 * ChatSessionListViewModel is shared through the host activity and observed from initObservers.
 * Most LiveData changes end in updateListItemData, which resubmits the paging data, adds back each
 * entry row whose condition holds, and then calls refresh. Loading waits until the HMR state is
 * Opened; otherwise it is deferred until an IMOpenStatusEvent reports open. After each finished
 * refresh, at most one stale session is flagged with a delete tip, throttled per account through
 * shared preferences.
 */
package com.dorvarex.girgir.im.ui.session.sessionandintimate

import account.AccountManager
import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.feedback.IFeedbackLogService
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.framework.kt.VisibleChangePayload
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.PrefsUtil
import com.dorvarex.girgir.framework.util.ViewMarginUtil
import com.dorvarex.girgir.framework.util.dp
import com.dorvarex.girgir.framework.util.isTrue
import com.dorvarex.girgir.framework.widget.EmptyListRetryContent
import com.dorvarex.girgir.framework.widget.adapters.LinearLayoutManagerWrapper
import com.dorvarex.girgir.framework.widget.dialog.dismissLoadingDialog2
import com.dorvarex.girgir.framework.widget.dialog.showLoadingDialog2
import com.dorvarex.girgir.framework.widget.paging.adapter.RefreshState
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.event.UnRecvReplyFragmentFinishEvent
import com.dorvarex.girgir.im.event.IMOpenStatusEvent
import com.dorvarex.girgir.im.event.OneKeyProtectSwitchEvent
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import com.dorvarex.girgir.im.ui.dialog.DeleteTimeoutSessionTipsDialog
import com.dorvarex.girgir.im.ui.session.ChatSessionListViewModel
import com.dorvarex.girgir.im.ui.session.config.TimeoutSessionConfig
import com.dorvarex.girgir.im.ui.session.data.FamilySessionData
import com.dorvarex.girgir.im.ui.session.data.IMBannerData
import com.dorvarex.girgir.im.ui.session.data.OneKeyProtectData
import com.dorvarex.girgir.im.ui.session.data.VisitRecordData
import com.dorvarex.girgir.im.ui.session.holder.CustomerServiceItemHolder
import com.dorvarex.girgir.im.ui.session.holder.FamilySessionItemHolder
import com.dorvarex.girgir.im.ui.session.holder.GroupChatSquareHolder
import com.dorvarex.girgir.im.ui.session.holder.MyGroupChatSessionItemHolder
import com.dorvarex.girgir.im.ui.session.holder.OneKeyProtectItemHolder
import com.dorvarex.girgir.im.ui.session.holder.SessionAdItemHolder
import com.dorvarex.girgir.im.ui.session.holder.SessionItemHolder
import com.dorvarex.girgir.im.ui.session.holder.UnResponseItemHolder
import com.dorvarex.girgir.im.ui.session.holder.VisitRecordItemHolder
import com.dorvarex.girgir.im.ui.session.recentvisitor.RecentVisitorActivity
import com.dorvarex.girgir.im.ui.session.unrecievereply.UnReceiveReplySessionActivity
import com.dorvarex.girgir.im.ui.unresponsechecktimer.UserResponseCheckTimer
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.schemalaunch.IUriService
import com.syroren.im.HMR
import com.norvino.voicegroup.api.IGroupNavigationService
import env.EnvManager
import family.FamilySession
import gender.GenderHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import log.Logger
import login.LogoutEvent
import service.ServiceLocator
import sessionentry.CustomerServiceData
import sessionentry.GroupChatSquareData
import tv.athena.annotation.MessageBinding
import tv.athena.util.FP
import tv.athena.util.SharedPrefs

class AllSessionFragment : AbsBaseFragment() {

    /**
     * Null until initObservers runs. Every use goes through ?., so calls made before that do
     * nothing.
     */
    private var viewModel: ChatSessionListViewModel? = null

    /**
     * Uid of the user whose session carried the delete tip after the last scan, or 0 for none. A
     * full redraw happens only when a scan produces a different uid.
     */
    private var longTimeSessionUid: Long = 0

    /**
     * When true, chats open with ChatFrom.ROOM_DIALOG, the adapter is told through setFromDialog,
     * the empty view drops its button, and the flag is passed to checkDeleteSession.
     */
    private var isFromDialog = false

    /**
     * Set when the advertisement row is clicked and its link opened. The next onResume clears it
     * and refetches the ad with isSwitchTab = true.
     */
    private var pendingRefresh = false

    /**
     * Created on first need and kept, so every list rebuild adds the same OneKeyProtectData
     * instance.
     */
    private var oneKeyProtectData: OneKeyProtectData? = null

    companion object {
        private const val IS_FROM_DIALOG = "isFromDialog"

        /**
         * Formatted with the current account uid, so each account stores its own last close time
         * for the delete tip.
         */
        private const val DELETE_SESSION_KEY_FORMAT = "delete_session_last_close_time_%s"

        // 48 hours
        private const val DEFAULT_DELETE_SESSION_TIPS_INTERVEL_MILLS = 172800000L
    }

    /**
     * The adapter is built with one instance of each row holder on first access of sessionAdapter,
     * so it does not exist before something touches it.
     */
    private val sessionAdapterLazy = lazy {
        SessionAdapter(
            arrayOf(
                SessionItemHolder(),
                UnResponseItemHolder(),
                FamilySessionItemHolder(),
                VisitRecordItemHolder(),
                SessionAdItemHolder(),
                CustomerServiceItemHolder(),
                GroupChatSquareHolder(),
                MyGroupChatSessionItemHolder(),
                OneKeyProtectItemHolder()
            )
        )
    }
    private val sessionAdapter by sessionAdapterLazy

    /**
     * Set by onResume while HMR is not Opened. onIMOpenEvent clears it and calls loadData once the
     * open event arrives.
     */
    private var pendingLoadData = false

    private val tags: String = "AllSessionFragment"

    override fun getLayoutRes(): Int {
        return R.layout.im_fragment_all_session
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key both give false.
        isFromDialog = arguments?.getBoolean(IS_FROM_DIALOG, false) ?: false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the shared UserResponseCheckTimer instance together with this fragment's view.
        UserResponseCheckTimer.instance.stop()
    }

    @MessageBinding
    fun onIMOpenEvent(imOpenEvent: IMOpenStatusEvent) {
        Logger.d(tags, "onIMOpenEvent $imOpenEvent")
        // When IM closes, the list is emptied. Only the visit record, unresponse, one-key protect
        // and banner rows are added back, so the ad, family, customer service and group square
        // rows stay gone until a later rebuild.
        if (!imOpenEvent.isOpen) {
            sessionAdapter.submitList(lifecycleScope, arrayListOf())
            refreshVisitRecord()
            refreshUnresponse()
            refreshOneKeyProtect()
            refreshBanner()
            sessionAdapter.refresh()
            setLoading(false)
        } else {
            // An open event does nothing unless an earlier onResume deferred the load.
            if (pendingLoadData) {
                Logger.d(tags, "loadData after Hummer Open")
                pendingLoadData = false
                loadData()
            }
        }
    }

    @MessageBinding
    fun onLogoutEvent(event: LogoutEvent) {
        // Hides the advertisement once the account logs out.
        viewModel?.setAdVisible(false)
    }

    @MessageBinding
    fun onOneKeyProtectSwitchEvent(event: OneKeyProtectSwitchEvent) {
        // launchWhenResumed delays the toggle until the fragment is resumed. The toggle turns null
        // or false into true and true into false, and the onOneKeyProtectChanged observer then
        // rebuilds the list.
        lifecycleScope.launchWhenResumed {
            Logger.d(tags, "onOneKeyProtectSwitchEvent ")
            viewModel?.visitorTipVisibleLiveData?.let {
                it.value = it.value != true
            }
        }
    }

    @MessageBinding
    fun onUnRecvReplyFragmentFinishEvent(event: UnRecvReplyFragmentFinishEvent) {
        lifecycleScope.launchWhenResumed {
            Logger.d(tags, "onUnRecvReplyFragmentFinishEvent ")
            // Only reads the view model's sessionListData property, and only once the fragment is
            // resumed.
            viewModel?.sessionListData
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.d(tags, "onResume")
        // pendingRefresh is consumed before the data load, so returning from an advertisement link
        // refetches the ad with the switch-tab flag when the fragment is visible.
        if (pendingRefresh) {
            pendingRefresh = false
            refreshVisible(isVisible, true)
        }
        // loadData is only called while HMR reports Opened. Otherwise pendingLoadData hands the
        // load to onIMOpenEvent.
        if (HMR.getState() != HMR.State.Opened) {
            Logger.d(tags, "loadDataFailWhenHummerNotOpen")
            pendingLoadData = true
        } else {
            loadData()
        }
        // Called on every resume, not only the first.
        ServiceLocator.instance.getService(IHomeService::class.java)
            ?.showPartApplyDialogNeed(requireContext())
    }

    override fun onTabSelect() {
        super.onTabSelect()
        // Selecting this tab refetches the session ad, but only while the fragment is visible.
        refreshVisible(isVisible)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Forwards with the tag "null" so the visible rows get a VisibleChangePayload.
        setUserVisibleHint(isVisibleToUser, "null")
    }

    /**
     * The refreshX helpers each add one entry row after refreshPagingData has submitted the
     * sessions. Here the row is added whenever the view model returns a visit record.
     */
    private fun refreshVisitRecord() {
        viewModel?.getOrCreateVisitRecord()?.let {
            Logger.d(tags, "session visit record enter")
            sessionAdapter.addItem(it)
        }
    }

    /**
     * The ad id is sent as the event value; the caller passes 0 when the ad bean has no id.
     */
    private fun reportSessionEntrance(id: Long) {
        ServiceLocator.instance.getService(IHiido::class.java)
            ?.sendEvent("58050", "0002", "$id")
    }

    private fun refreshUnresponse() {
        viewModel?.buildUnresponseData()?.let {
            Logger.d(tags, "session unResponse enter")
            // The entrance row is added only when showEntrance is true.
            if (it.showEntrance) {
                sessionAdapter.addItem(it)
            }
        }
    }

    private fun refreshFamilySession() {
        viewModel?.familySessionLiveData?.value?.let {
            // Builds the family row from the current family session and the apply count, which
            // defaults to 0 when unknown.
            sessionAdapter.addItem(FamilySessionData(it, viewModel?.applyNumLiveData?.value ?: 0))
        }
    }

    private fun refreshPagingData() {
        // With no paging value yet, an empty PagingData is submitted so the entry rows can still
        // be shown.
        val data = viewModel?.sessionPagingLiveData?.value ?: PagingData.empty()
        sessionAdapter.submitPagingData(lifecycleScope, data, false)
    }

    private fun refreshAdvertise() {
        viewModel?.sessionAdLiveData?.value?.let {
            Logger.d(tags, "session advertise item $it.")
            // An ad holder with a null bean adds no row.
            if (it.bean != null) {
                sessionAdapter.addItem(it)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initObservers() {
        super.initObservers()
        // Scoped to the activity, so this instance is shared with anything else in the same
        // activity. It must be assigned before observeData, which does nothing while viewModel is
        // null.
        viewModel = ViewModelProvider(requireActivity())[ChatSessionListViewModel::class.java]
        observeData()
        sessionAdapter.setOnItemClickListener { _, _, position ->
            Logger.d(tags, "setOnItemClickListener() position: $position")
            // Drops clicks whose position is outside the current item count.
            if (position >= sessionAdapter.itemCount || position < 0) {
                Logger.d(
                    tags,
                    "[setOnItemClickListener] position数组越界$position ${sessionAdapter.itemCount}",
                )
                return@setOnItemClickListener
            }
            // View types 1, 3, 4, 5, 6, 7 and 8 are handled below; any other type does nothing on
            // click.
            when (sessionAdapter.getItemViewType(position)) {
                // session
                1 -> {
                    val sessionWithUser = sessionAdapter.getData(position) as SessionWithUsers
                    val session = sessionWithUser.session
                    Logger.d(tags, "[setOnItemClickListener] ${sessionWithUser.user?.uid}")
                    // Chats opened from the dialog version of this list report ROOM_DIALOG as the
                    // source; all others report SESSION.
                    val from = if (isFromDialog) ChatFrom.ROOM_DIALOG else ChatFrom.SESSION
                    ChatActivity.start(activity, session.sessionUid, from)
                    // Sessions with isSpecialFate == 1 send one extra event with the session uid.
                    if (session.isSpecialFate == 1) {
                        ServiceLocator.instance.getService(IHiido::class.java)?.sendEvent("53001", "0003", sessionWithUser.session.sessionUid.toString())
                    }
                }

                // unresponse entrance
                3 -> {
                    context?.let { UnReceiveReplySessionActivity.start(it) }
                    ServiceLocator.instance.getService(IHiido::class.java)?.sendEvent("30201", "0007")
                }

                // recent visit record
                4 -> {
                    activity?.let { RecentVisitorActivity.start(it) }
                    sessionAdapter.getData(position).let {
                        // Clears recent visitors unless the row is a VisitRecordData with
                        // unReadSum 0. For example, unReadSum 3 clears them, while unReadSum 0
                        // leaves them alone.
                        if (it !is VisitRecordData || it.unReadSum != 0) {
                            viewModel?.clearRecentVisitors()
                        }
                    }
                }

                // advertise
                5 -> {
                    Logger.d(tags, "[setOnItemClickListener] TYPE_SESSION_ADVERTISE")

                    val sessionAdData = sessionAdapter.getData(position) as SessionAdItemHolder.SessionAdData
                    // Only the first click on an unshown ad calls setAdVisible(true), marks it
                    // shown and redraws the row. Later clicks skip this block.
                    if (!sessionAdData.isShown.isTrue()) {
                        viewModel?.setAdVisible(true)
                        (sessionAdapter.getData(position) as SessionAdItemHolder.SessionAdData).isShown = true
                        sessionAdapter.notifyItemChanged(position)
                    }
                    val adId = sessionAdData.bean?.id ?: 0L
                    reportSessionEntrance(adId)
                    ServiceLocator.instance.getService(IUriService::class.java)
                        ?.openUri(sessionAdData.bean?.skipLink ?: "")
                    // Makes the next onResume refetch the ad.
                    pendingRefresh = true
                }

                // customer service
                6 -> {
                    // The confirm button carries the customer_service_question_cancel text and
                    // only reports an event. The cancel button carries the contact-guide text,
                    // reports events and opens the feedback screen.
                    activity?.let { a ->
                        CommonDialog.Builder()
                            .content(getString(R.string.customer_service_question_title))
                            .cancelText(getString(R.string.report_jump_kefu_guide_contact))
                            .confirm(getString(R.string.customer_service_question_cancel),
                                ContextCompat.getColor(a, R.color.text_1_666666))
                            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                                override fun onConfirm() {
                                    ServiceLocator.instance.getService(IHiido::class.java)
                                        ?.sendEvent("514027", "0001", "0", "0")
                                }
                            })
                            .cancelListener(object : CommonDialog.Builder.OnCancelListener {
                                override fun onCancel() {
                                    ServiceLocator.instance.getService(IHiido::class.java)
                                        ?.sendEvent("514017", "0001", "4")
                                    ServiceLocator.instance.getService(IFeedbackLogService::class.java)?.openFeedback(a)
                                    ServiceLocator.instance.getService(IHiido::class.java)
                                        ?.sendEvent("514027", "0001", "0", "1")
                                }
                            })
                            .build().show(this)
                        // This event is sent as soon as the dialog is shown, before either button
                        // is pressed.
                        ServiceLocator.instance.getService(IHiido::class.java)
                            ?.sendEvent("514028", "0001", "0")
                    }
                }

                // group chat square
                7 -> {
                    ServiceLocator.instance.getService(IGroupNavigationService::class.java)
                        ?.toSquareActivity(requireContext())
                    // Male users are tagged "1" and everyone else "2".
                    val genderTag = if (GenderHelper.isMale()) "1" else "2"
                    ServiceLocator.instance.getService(IHiido::class.java)
                        ?.sendEvent("515003", "0001", "2", genderTag)
                }

                // my group chat
                8 -> {
                    val sessionData = sessionAdapter.getData(position)
                    Logger.d(tags, "click sessionData:${sessionData} ")
                    // Only a FamilySessionData row opens a group chat, using its session's
                    // groupId.
                    if (sessionData is FamilySessionData) {
                        ServiceLocator.instance.getService(IGroupNavigationService::class.java)?.openGroupChat(requireActivity(), sessionData.session.groupId)
                    }
                }
            }
        }
        // A long press offers deletion only on plain SessionWithUsers rows; other rows are
        // ignored.
        sessionAdapter.setOnItemLongClickListener { _, _, position ->
            Logger.d(tags, "setOnItemLongClickListener() position: $position")
            if (position >= sessionAdapter.itemCount || position < 0) {
                Logger.d(
                    tags,
                    "[setOnItemLongClickListener] position数组越界$position ${sessionAdapter.itemCount}",
                )
                return@setOnItemLongClickListener
            }
            val data = sessionAdapter.getData(position)
            if (data is SessionWithUsers) {
                CommonDialog.Builder()
                    .content(getString(R.string.im_delete_chat_session))
                    .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                        override fun onConfirm() {
                            IMDataRepository.deleteSession(data.session)
                        }
                    })
                    .build().show(this)
            }
        }
        // Child-view clicks inside a row, told apart by the clicked view's id.
        sessionAdapter.setOnItemChildClickListener { adapter, v, position ->
            Logger.d(tags, "onItemChildClick $position")
            when(v.id) {
                // Closing the tip hides it on this row and stores the current time under the
                // per-account key, so shouldShowDeleteTips stays false for the interval. The cast
                // assumes this button exists only in session rows.
                R.id.im_close_delete_tips -> {
                    val sessionWithUsersData = adapter.getData(position)
                    if (sessionWithUsersData != null) {
                        val sessionWithUser = sessionWithUsersData as SessionWithUsers
                        val user = sessionWithUser.user
                        Logger.d(tags, "onItemChildClick ${user?.nickname}")
                        sessionWithUser.showDeleteSessionTips = false
                        sessionAdapter.notifyItemChanged(position)
                        val key = DELETE_SESSION_KEY_FORMAT.format("${AccountManager.getUid()}")
                        SharedPrefs.instance.getPrefs().put(key, System.currentTimeMillis())
                    }
                }
                // The apply button only acts when the row is FamilySessionData, opening the apply
                // manager screen.
                R.id.tv_group_chat_session_apply ->  {
                    val data = adapter.getData(position)
                    if (data != null) {
                        Logger.d(tags, "onItemChildClick apply item:${data}")
                        if (data is FamilySessionData){
                            ServiceLocator.instance.getService(IGroupNavigationService::class.java)?.toApplyManagerActivity(requireActivity())
                        }
                    }
                }

            }
        }
    }

    /**
     * Most handlers rebuild the whole list through refreshSessionList. Apply count, family session
     * and visit record changes first try an in-place update within the first ten rows.
     * tipVisibleLiveData drives the loading dialog and loadingLiveData drives the delete-tips
     * handler.
     */
    private fun observeData() {
        viewModel?.let {
            it.bannerLiveData.observe(this, ::onBannerChanged)
            it.visitorTipVisibleLiveData.observe(this, ::onOneKeyProtectChanged)
            it.tipVisibleLiveData.observe(this, ::onLoadingChanged)
            it.loadingLiveData.observe(this, ::onDeleteTipsChanged)
            it.sessionPagingLiveData.observe(this, ::onSessionListChanged)
            it.sessionAdLiveData.observe(this, ::onAdvertiseChanged)
            it.visitRecordLiveData.observe(this, ::onVisitRecordChanged)
            it.customerServiceLiveData.observe(this, ::onCustomerServiceChanged)
            it.groupChatEnterLiveData.observe(this, ::onGroupChatSquareChanged)
            it.unreadOnlyLiveData.observe(this, ::onSessionStatusChanged)
            it.applyNumLiveData.observe(this, ::updateApplyNum)
            it.familySessionLiveData.observe(this, ::onGroupChatUpdated)
        }
    }

    private fun onDeleteTipsChanged(showDeleteTips: Boolean) {
        Logger.d(tags, "showDeleteSessionTips:$showDeleteTips")
        // The config dialog is shown at most twice, tracked by the stored counter
        // "dtsTipsDialogTimes": counts 0 and 1 show it and bump the counter, and 2 stops it.
        // loadingLiveData is then reset to false even when no config exists.
        if (showDeleteTips) {
            AppConfigV2.instance.getConfig(AppConfigKey.TIMEOUT_SESSION_CONFIG, TimeoutSessionConfig::class.java)?.let {
                val tipsTitle = it.tipsTitle
                val tipsContent = it.tipsContent
                var deleteDialogTimes = PrefsUtil.instance.getInt("dtsTipsDialogTimes", 0)
                if (deleteDialogTimes < 2) {
                    deleteDialogTimes++
                    PrefsUtil.instance.putInt("dtsTipsDialogTimes", deleteDialogTimes)
                    showDeleteTipsDialog(tipsTitle, tipsContent)
                }
            }
            viewModel?.loadingLiveData?.value = false
        }
    }

    private fun onLoadingChanged(loading: Boolean) {
        // Uses whatever activity ActivityTracker reports as top, not necessarily this fragment's
        // host.
        if (loading) showLoadingDialog2(
            ActivityTracker.instance.getTopActivity(),
            10000
        ) else dismissLoadingDialog2(
            ActivityTracker.instance.getTopActivity()
        )
    }

    /**
     * The value is ignored; every change rebuilds the list and scrolls to the top.
     */
    private fun onOneKeyProtectChanged(show: Boolean) {
        refreshSessionList()
    }

    private fun onBannerChanged(value: IMBannerData) {
        // Only a non-empty banner list triggers a rebuild, so an emptied banner stays until some
        // other rebuild happens.
        if (!FP.empty(value.bannerList)) {
            refreshSessionList()
        }
    }

    /**
     * A tag change rebuilds the list and scrolls to the top.
     */
    override fun onTagChanged(tag: String) {
        super.onTagChanged(tag)
        refreshSessionList()
    }

    private fun refreshGroupChatSquare() {
        viewModel?.groupChatEnterLiveData?.value?.let {
            Logger.d(tags, "session groupChatSquare show :${it.isShow}")
            if (it.isShow) {
                sessionAdapter.addItem(it)
            }
        }
    }

    /**
     * Returns true when the tip was never closed (stored 0) or the last close was at least 48
     * hours ago. For example, closed 47 hours ago gives false, and closed 49 hours ago gives true.
     */
    private fun shouldShowDeleteTips(): Boolean {
        val key = DELETE_SESSION_KEY_FORMAT.format("${AccountManager.getUid()}")
        val latestCloseTime = SharedPrefs.instance.getPrefs().getLong(key, 0)
        if (latestCloseTime == 0L) {
            return true
        }
        return (System.currentTimeMillis() - latestCloseTime) >= DEFAULT_DELETE_SESSION_TIPS_INTERVEL_MILLS
    }

    private fun onSessionStatusChanged(value: Boolean) {
        // Runs on Dispatchers.IO and ignores the value. It does nothing when viewModel is null or
        // there is no latest unread session.
        lifecycleScope.launch(Dispatchers.IO) {
            val sessionWithUser = viewModel?.getLatestUnreadSession() ?: return@launch
            IMDataRepository.updateSessions(sessionWithUser)
        }
    }

    private fun loadData() {
        // Runs only while isDataLoaded is false. It shows the loading state, then starts banners,
        // the session list, the ad fetch, the guard relation, customer service, visitor
        // observation, the group chat entry and the delete-session check.
        if (!isDataLoaded) {
            Logger.d(tags, "loadData 第一次页面真实展示才请求数据")
            setLoading(true)
            viewModel?.let {
                it.loadBanners()
                it.sessionListData
                refreshVisible(isVisible)
                it.initGuardRelation()
                it.loadCustomerServiceData()
                it.observeVisitor(this)
                it.initGroupChatEnter()
                it.checkDeleteSession(isFromDialog)
            }
        }
    }

    /**
     * Defaults to scrolling to the top. Only onSessionListChanged passes false, so plain paging
     * updates keep the scroll position.
     */
    private fun refreshSessionList(scrollToTop: Boolean = true) {
        updateListItemData(scrollToTop)
    }

    /**
     * Paging data is submitted first, then each entry row is added if its condition holds, and
     * refresh is called last so the adapter sees all of them together.
     */
    private fun updateListItemData(scrollToTop: Boolean) {
        Logger.d(tags, "updateListItemData start")
        refreshPagingData()
        refreshFamilySession()
        refreshVisitRecord()
        refreshUnresponse()
        refreshAdvertise()
        refreshCustomerService()
        refreshGroupChatSquare()
        refreshOneKeyProtect()
        refreshBanner()
        sessionAdapter.refresh()

        if (scrollToTop) {
            // Scrolls only when the view still exists.
            view?.findViewById<RecyclerView>(R.id.rv_all_session).let {
                it?.scrollToPosition(0)
            }
        }

        Logger.d(tags, "updateListItemData end $scrollToTop")
    }

    private fun updateApplyNum(num: Int) {
        // Only the first ten rows are searched. The first FamilySessionData found is updated in
        // place with payload 0, and if none is found nothing changes.
        for (i in 0 until sessionAdapter.itemCount.coerceAtMost(10)) {
            val sessionData = sessionAdapter.getData(i)
            if (sessionData is FamilySessionData) {
                if (EnvManager.instance.isDebug()) {
                    Logger.d(tags, "session applyNum:$num")
                }
                sessionAdapter.updateItem(i, 0) {
                    (it as? FamilySessionData)?.applyNum = num
                }
                return
            }
        }
    }

    private fun onGroupChatUpdated(value: FamilySession?) {
        // A null family session triggers a full rebuild, which then adds no family row.
        if (value == null) {
            refreshSessionList()
            return
        }
        // The first family row within the first ten is updated in place with payload 1 and keeps
        // its apply count. If there is none, a rebuild adds it.
        for (i in 0 until sessionAdapter.itemCount.coerceAtMost(10)) {
            val sessionData = sessionAdapter.getData(i)
            if (sessionData is FamilySessionData) {
                sessionAdapter.updateItem(i, 1) {
                    (it as? FamilySessionData)?.session = value
                    (it as? FamilySessionData)?.applyNum = (sessionData as FamilySessionData).applyNum
                }
                return
            }
        }
        refreshSessionList()
    }

    private fun onVisitRecordChanged(value: VisitRecordData) {
        // Only redraws the first visit record row within the first ten rows; the value itself is
        // not used here.
        for (i in 0 until sessionAdapter.itemCount.coerceAtMost(10)) {
            val sessionData = sessionAdapter.getData(i)
            if (sessionData is VisitRecordData) {
                sessionAdapter.notifyItemChanged(i)
                return
            }
        }
    }

    private fun onCustomerServiceChanged(customerServiceData: CustomerServiceData) {
        refreshSessionList()
    }

    private fun refreshCustomerService() {
        viewModel?.customerServiceLiveData?.value?.let {
            Logger.d(tags, "session customer service enter")
            // A null resp or a flag that is not true keeps the customer service row out of the
            // list.
            val showImTabEntrance = it.resp?.showImTabEntrance
            if (showImTabEntrance.isTrue()) {
                sessionAdapter.addItem(it)
            }
        }
    }

    private fun onGroupChatSquareChanged(groupChatSquareData: GroupChatSquareData) {
        refreshSessionList()
    }

    private fun onAdvertiseChanged(value: SessionAdItemHolder.SessionAdData) {
        refreshSessionList()
    }

    /**
     * Paging updates rebuild without scrolling, so the user's position is kept.
     */
    private fun onSessionListChanged(value: PagingData<*>) {
        updateListItemData(false)
        Logger.d(tags, "sessionListData size= ${sessionAdapter.itemCount}")
    }

    override fun initViews(savedInstanceState: Bundle?) {

        // Dialog mode is passed to the adapter before it is attached to the RecyclerView.
        sessionAdapter.setFromDialog(isFromDialog)
        requireView().findViewById<RecyclerView>(R.id.rv_all_session).apply {
            adapter = sessionAdapter
            layoutManager = LinearLayoutManagerWrapper(requireContext())
        }
        // Called for every refresh state, but only does work on RefreshState.Finished.
        sessionAdapter.addOnRefreshStateListener {
            val isFinished = it is RefreshState.Finished
            Logger.d(
                tags,
                "StateListener addOnRefreshStateListener $isFinished ${sessionAdapter.itemCount}",
            )
            if (!isFinished) return@addOnRefreshStateListener
            Logger.d(
                tags,
                "addOnRefreshStateListener itemCount: ${sessionAdapter.itemCount}",
            )
            // The empty view shows only while no conversation row is there.
            view?.findViewById<View>(R.id.empty_list_retry)?.visibility =
                if (sessionAdapter.snapshot().items.any { it is SessionWithUsers || it is FamilySessionData }) View.GONE else View.VISIBLE


            // The stale-session scan needs the config present, deleteLongTimeSessionEnable on, and
            // shouldShowDeleteTips true.
            val configData = AppConfigV2.instance.getConfig(AppConfigKey.TIMEOUT_SESSION_CONFIG, TimeoutSessionConfig::class.java)
                ?: return@addOnRefreshStateListener
            if (!configData.deleteLongTimeSessionEnable) {
                return@addOnRefreshStateListener
            }
            if (!shouldShowDeleteTips()) {
                Logger.d(tags, "dont show")
                return@addOnRefreshStateListener
            }

            val deleteTipsTime = computeDeleteThresholdTime(configData)
            var deleteSessionUid = 0L
            var found = false
            // Only the first type-1 row that is older than the threshold, has a non-zero
            // updateTime, is not pinned and is not official gets the tip. Every other type-1 row
            // has its tip cleared.
            sessionAdapter.snapshot().items.forEach { sessionData ->
                run {
                    // only plain session items
                    if (sessionData.getItemType() == 1) {
                        // Assumes every row of item type 1 is a SessionWithUsers.
                        val sessionWithUsers = sessionData as SessionWithUsers
                        val updateTime = sessionWithUsers.session.updateTime
                        if (
                            updateTime < deleteTipsTime &&
                            updateTime != 0L &&
                            !found &&
                            !sessionWithUsers.session.isTop &&
                            sessionWithUsers.session.isOfficial != 1
                        ) {
                            found = true
                            Logger.d(tags, "found:${sessionWithUsers.user?.nickname}")
                            sessionWithUsers.showDeleteSessionTips = true
                            // Falls back to 0 when the session has no user.
                            deleteSessionUid = sessionWithUsers.user?.uid ?: 0
                        } else {
                            sessionWithUsers.showDeleteSessionTips = false
                        }
                    }
                }
            }

            // A redraw happens only when the flagged uid differs from the last scan. If the same
            // uid is flagged again, notifyDataSetChanged is skipped.
            if (deleteSessionUid != longTimeSessionUid) {
                longTimeSessionUid = deleteSessionUid
                sessionAdapter.notifyDataSetChanged()
            }
        }
        // Dialog mode shows a 72dp icon with no button. The normal mode adds a 100dp top margin, a
        // retry button leading to the home tab and a grey title.
        if (isFromDialog) {
            requireView().findViewById<EmptyListRetryContent>(R.id.empty_list_retry)?.apply {
                setIconWidth(72.dp)
                setIconHeight(72.dp)
                setIconMarginTop(49.dp)
                showEmptyWithoutBtn(
                    getString(R.string.im_all_session_empty_title),
                    getString(R.string.im_all_session_empty_content),
                    R.drawable.ic_session_empty,
                )
            }
        } else {
            requireView().findViewById<EmptyListRetryContent>(R.id.empty_list_retry)?.apply {
                ViewMarginUtil.setMarginTop(
                    this,
                    DimensionUtil.instance.dp(100f),
                )
                showEmpty(
                    getString(R.string.im_all_session_empty_content1),
                    getString(R.string.room_empty_nodata_btn),
                    R.drawable.ico_list_empty,
                )
                setOnRetryListener {
                    onEmptyRetryClick(it)
                }
                setTitleColor(Color.parseColor("#999999"))
            }
        }
    }

    /**
     * Jumps to the home tab; the clicked view is not used.
     */
    private fun onEmptyRetryClick(v: View) {
        ServiceLocator.instance.getService(IHomeService::class.java)?.jumpToTab(
            requireActivity(),
            tab = FragmentTab.HOME.value,
        )
    }

    private fun refreshVisible(isVisible: Boolean, isSwitchTab: Boolean = false) {
        // Does nothing while hidden; isSwitchTab is passed on to the ad fetch.
        if (!isVisible) return
        viewModel?.fetchSessionItemAd(isSwitchTab)
    }

    private fun refreshOneKeyProtect() {
        // The row is added only when the user's one-key protect setting is open, and the cached
        // instance is reused.
        ServiceLocator.instance.getService(IUserService::class.java)?.let {
            if (it.isOneKeyProtectSettingOpen()) {
                Logger.d(tags, "session show one key protect item")
                sessionAdapter.addItem(oneKeyProtectData ?: OneKeyProtectData().apply {
                    oneKeyProtectData = this
                })
            }
        }
    }

    private fun refreshBanner() {
        viewModel?.bannerLiveData?.value?.let {
            // An empty banner list adds no row.
            if (!FP.empty(it.bannerList)) {
                Logger.d(tags, "session banner")
                sessionAdapter.addItem(it)
            }
        }
    }

    /**
     * Example: a deleteLongTimeTipsMinute of 1440 gives now minus 86,400,000 ms, so sessions last
     * updated more than a day ago count as stale. Using 60L keeps the multiplication in Long.
     */
    private fun computeDeleteThresholdTime(configData: TimeoutSessionConfig): Long {
        val deleteTipsTime =
            System.currentTimeMillis() - (configData.deleteLongTimeTipsMinute * 60L * 1000)
        return deleteTipsTime
    }

    /**
     * The dialog is shown only when the context is a BaseActivity; otherwise nothing appears.
     */
    private fun showDeleteTipsDialog(title: String, content: String) {
        (context as? BaseActivity)?.showDialog(
            DeleteTimeoutSessionTipsDialog.create(
                title,
                content
            )
        )
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean, tag: String) {
        // Acts only while resumed. It sends a VisibleChangePayload to each row from the first to
        // the last visible position, and both fall back to 0 when there is no LinearLayoutManager.
        if (isResumed) {
            val firstVisibleIndex = (view?.findViewById<RecyclerView>(R.id.rv_all_session)?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
            val lastVisibleIndex = (view?.findViewById<RecyclerView>(R.id.rv_all_session)?.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: 0
            for (position in firstVisibleIndex..lastVisibleIndex) {
                sessionAdapter.notifyItemChanged(position, VisibleChangePayload(isVisibleToUser))
            }
        }
    }
}
