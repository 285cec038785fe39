/*
 * Shows a voice group's detail screen: a header, a rank, the member list and an optional dynamic
 * panel, with join, invite, convene and settings actions. onCreate reads the group id and invite
 * id from the intent and passes the id to GroupDetailViewModel. initView then wires views and
 * clicks, and initData subscribes to the view model's LiveData, seeds members from
 * CurGroupChatDataCachePool for the same group and builds the pager. ConveneStateManager drives
 * the convene countdown through the OnConveneCountdownListener callbacks. Bus handlers edit
 * viewModel.members in place and republish it.
 */
package com.norvino.voicegroup.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.duowan.voice.family.protocol.service.FamilySvcAggregation
import com.google.android.material.appbar.AppBarLayout
import com.norvino.voicegroup.R
import com.norvino.voicegroup.VoiceGroupManager
import com.norvino.voicegroup.api.IFamilyCall
import com.norvino.voicegroup.base.BaseActivity
import com.norvino.voicegroup.bean.GroupInfoEntity
import com.norvino.voicegroup.chat.CurGroupChatDataCachePool
import com.norvino.voicegroup.detail.utils.OnConveneCountdownListener
import com.norvino.voicegroup.detail.view.GroupDetailHeaderView
import com.norvino.voicegroup.detail.view.GroupDetailRankView
import com.norvino.voicegroup.detail.view.GroupMemberListView
import com.norvino.voicegroup.detail.viewmodel.GroupDetailRpcManager
import com.norvino.voicegroup.detail.viewmodel.GroupDetailViewModel
import com.norvino.voicegroup.invite.InviteActivity
import com.norvino.voicegroup.role.RoleManager
import com.norvino.voicegroup.role.RoleUtils
import com.norvino.voicegroup.setting.GroupSettingActivity
import com.norvino.voicegroup.squaregroup.JoinResultDialog
import com.norvino.voicegroup.util.ImageLoader
import com.norvino.voicegroup.util.ScreenUtils
import com.norvino.voicegroup.util.gone
import com.norvino.voicegroup.util.setOnClick
import com.norvino.voicegroup.util.setTopMargin
import com.norvino.voicegroup.util.visible
import com.norvino.voicegroup.widget.DrawableTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.yy.spf.groupchat.common.CommonEnums

import kotlin.math.abs

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import log.Logger

import service.ServiceLocator

import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly

import convene.ConveneStateManager

import event.CurrencyChargeMessage
import event.DynamicRefreshFinishEvent
import event.ExitOrJoinGroupEvent
import event.GroupJoinedEvent
import event.RoleUpdateEvent
import event.MemberRemoveEvent

import entity.DynamicRefreshState
import entity.FamilyTitleChangedEvent
import entity.GroupMemberItem
import entity.PropUsedMessage
import entity.toMemberItem

/**
群详情页面：头部群信息、排行、成员列表和动态面板
toolbar透明度随AppBarLayout的偏移变化
 */
class GroupDetailActivity : BaseActivity(), OnConveneCountdownListener {
    companion object {
        private const val TAG = "GroupDetailActivity"
        private const val KEY_INVITE_ID = "key_invite_id"

        /**对外跳转出去接口*/
        @JvmStatic
        fun start(context: Context, groupId: String,inviteId : Long) {
            val intent = Intent(context, GroupDetailActivity::class.java)
            // The literal key must match the one read back in onCreate; KEY_INVITE_ID is shared
            // through the constant instead.
            intent.putExtra(
                "key_group_id",
                groupId
            )
            intent.putExtra(KEY_INVITE_ID,inviteId)
            context.startActivity(intent)
        }
    }

    private var topBgImage: ImageView? = null //顶部背景
    private var headerView: GroupDetailHeaderView? = null //群头view
    private var rankView: GroupDetailRankView? = null //rank
    private var conveneButton: DrawableTextView? = null //召集按钮
    private var conveneTimeText: TextView? = null //召集倒计时
    private var conveneTimeLayout: LinearLayout? = null //召集倒计时
    private var inviteButton: DrawableTextView? = null //邀请按钮
    private var settingButton: ImageView? = null //设置按钮
    private var memberListView: GroupMemberListView? = null //成员列表
    private var medalImage: ImageView? = null //勋章
    /**
     * Filled from the intent in onCreate; it stays empty when the extra is missing, and
     * isSelfGroup compares against it.
     */
    private var groupId = ""
    /**
     * Stays -1 when the launcher passed no invite; it is forwarded unchanged to requestJoinGroup.
     */
    private var inviteId = -1L
    private var backButton: ImageView? = null //返回按钮
    /**
     * Set by setupDynamicPanel and null when IFamilyCall supplies no panel; the publish button's
     * scroll-to-top path and onRefresh both use it.
     */
    private var dynamicFragment: Fragment? = null

    /**
     * Fade distance for the title bar is twice 38dp in pixels; at 3x density that is 114 * 2 = 228
     * px.
     */
    private val actionBarHeightDouble: Int by lazy {
        ScreenUtils.dp(38f) * 2
    }
    private val viewModel: GroupDetailViewModel by viewModels()

    /**
     * 滑动方向状态，同时决定发布按钮的选中样式
     * 上滑累计超过阈值 切换为false
     * 下滑累计超过阈值 切换为true
     * */
    private var isHeaderExpanded = true
    /**上一次的偏移量，减去本次偏移量即为本次滑动的距离*/
    private var scrollDelta = 0
    /**记录滑动的累计距离，用于判断上滑还是下滑*/
    private var swipeCounter = 0
    /**
     * Created only when a dynamic panel exists, and set on the ViewPager.
     */
    private var pagerAdapter: PagerAdapter? = null

    /**
     * Taken from the server statistic in onFamilyInfoLoaded, then changed locally by
     * memberRemoveEvent and groupUserUpdateEvent so the list header follows bus events without a
     * reload.
     */
    private var memberCount = 0
    /**
     * Cached from the family info response so onSettingClick can pass it on; it stays null until
     * that response arrives.
     */
    private var groupInfo: GroupInfoEntity? = null


    /**
     * groupId must be read and given to the view model before initView and initData, because
     * isSelfGroup, the apply-status request and loadData all use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Sly.滑.卵(this)
        setContentView(R.layout.groupchat_activity_group_detail)
        // A missing extra becomes "", which then fails isSelfGroup unless the manager's id is also
        // empty.
        groupId = intent.getStringExtra("key_group_id") ?: ""
        inviteId = intent.getLongExtra(KEY_INVITE_ID,-1L)
        viewModel.setGroupId(groupId)
        initView()
        initData()
    }

    /**
     * Hands the base activity the detail bar container from this layout.
     */
    override fun getDetailBar(): View? {
        return findViewById<ConstraintLayout>(R.id.clDetailBar)
    }

    fun initView() {
        topBgImage = findViewById(R.id.ivTopBg)
        backButton = findViewById<ImageView?>(R.id.ivBack).also {
            it?.setOnClickListener { view ->
                onBackClick(view)
            }
        }
        conveneButton = findViewById(R.id.tvConvene)
        conveneTimeLayout = findViewById(R.id.conveneTimeLayout)
        conveneTimeText = findViewById(R.id.tvConveneTime)
        findViewById<RelativeLayout>(R.id.rLayoutConvene)?.setOnClickListener { view ->
            onConveneClick(view)
        }
        inviteButton = findViewById<DrawableTextView?>(R.id.tvInvite).also {
            it?.setOnClickListener { view ->
                onInviteClick(view)
            }
        }
        settingButton = findViewById<ImageView?>(R.id.ivSetting).also {
            it?.setOnClickListener { view ->
                onSettingClick(view)
            }
        }
        // The selected state is set by the scroll logic: unselected opens the publish flow, and
        // selected scrolls the feed to the top and re-expands the header. When there is no dynamic
        // panel, setupDynamicPanel hides this button.
        findViewById<ImageView>(R.id.fabDyanmic)?.let {
            it.setOnClick {
                if (!it.isSelected) {
                    ServiceLocator.getService(IFamilyCall::class.java)?.toPublishDynamic(this)
                } else {
                    ServiceLocator.getService(IFamilyCall::class.java)?.scrollTopDynamic(dynamicFragment!!)
                    findViewById<AppBarLayout>(R.id.aGroupLayoutDetail)
                        .setExpanded(true)
                }
            }
        }
        medalImage = findViewById(R.id.ivMedal)
        // 非当前所在的群：加入按钮按申请状态显示，隐藏设置和发布入口
        if (!isSelfGroup()) {
            // Hidden until the apply status returns, so a stale label never shows.
            inviteButton?.gone()
            lifecycleScope.launch {
                val status = GroupDetailRpcManager.fetchApplyJoinStatus(groupId)
                inviteButton?.visible()
                if (status == CommonEnums.ApplyJoinGroupAuditStatus.PENDING_AUDIT) {
                    inviteButton?.text = "已申请"
                } else if (status == CommonEnums.ApplyJoinGroupAuditStatus.AUTO_PASSED || status == CommonEnums.ApplyJoinGroupAuditStatus.PASSED) {
                    inviteButton?.text = "邀请"
                    setInviteButtonStyle(true)
                } else {
                    inviteButton?.text = "加入"
                }
            }
            settingButton?.gone()
            findViewById<ImageView>(R.id.fabDyanmic)?.gone()
        }
        // This runs before the coroutine above finishes, so a foreign group first gets the
        // unjoined style; only a passed or auto-passed status then switches it to the joined
        // style.
        setInviteButtonStyle(isSelfGroup())
        //视图添加随状态栏高度的顶部边距
        val statusAndTabTotalHeight =
            ScreenUtils.statusBarHeight(this) + resources.getDimension(R.dimen.groupchat_titleBarHeight)
        medalImage?.setTopMargin(statusAndTabTotalHeight.toInt())
        headerView = findViewById(R.id.headerView)
        headerView?.setTopMargin(statusAndTabTotalHeight.toInt())
        rankView = findViewById(R.id.rankView)
        memberListView = findViewById(R.id.memberListView)
        findViewById<AppBarLayout?>(R.id.aGroupLayoutDetail)?.addOnOffsetChangedListener { layout: AppBarLayout, offset: Int ->
            onAppBarOffsetChanged(layout, offset)
        }
        findViewById<SmartRefreshLayout>(R.id.smartFresh).setRefreshHeader(ClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.smartFresh).setOnRefreshListener { onRefresh(it) }
        ServiceLocator.getService(IFamilyCall::class.java)?.reportEvent("515003-0041", listOf(groupId))
    }

    /**
     * true gives the dark-text joined look and false the white-text invite look. The style is set
     * separately from the text, so callers must keep the two consistent.
     */
    private fun setInviteButtonStyle(isSelf: Boolean) {
        if (isSelf) {
            inviteButton?.apply {
                setTextColor(resources.getColor(R.color.groupchat_333333))
                setBackgroundResource(R.drawable.groupchat_shape_convene_member_btn_joined)
                setCompoundDrawablesWithIntrinsicBounds(R.mipmap.groupchat_invite_icon_joined, 0, 0, 0)
            }
        } else {
            inviteButton?.apply {
                setTextColor(resources.getColor(R.color.groupchat_ffffff))
                setBackgroundResource(R.drawable.groupchat_shape_invite_member_btn)
                setCompoundDrawablesWithIntrinsicBounds(R.mipmap.groupchat_invite_icon, 0, 0, 0)
            }
        }
    }

    /**
     * Observers are attached before the requests go out so no result is missed. Member data comes
     * from the shared chat cache when it holds the same group with at least one member; otherwise
     * it comes from loadMembers.
     */
    fun initData() {
        viewModel.loadData()
        viewModel.adminLevelLiveData().observe(this) {
            onAdminLevelChanged(viewModel, it)
        }
        viewModel.familyInfoLiveData().observe(this) { onFamilyInfoLoaded(it) }
        viewModel.memberListLiveData().observe(this) {
            onMemberListChanged(it)
        }
        viewModel.conveneCountdownLiveData().observe(this) {
            onConveneCountdownChanged(it)
        }
        // Restores the button from ConveneStateManager's state, so a countdown begun earlier keeps
        // the button disabled when the screen reopens.
        val conveneEnabled = ConveneStateManager.isConveneEnabled()
        if (conveneEnabled){
            conveneTimeLayout?.isVisible = false
            setConveneButtonEnabled(true)
        }else {
            conveneTimeLayout?.isVisible = true
            setConveneButtonEnabled(false)
        }
        ConveneStateManager.register(this)
        viewModel.requestFamilyInfo()
        val holder = CurGroupChatDataCachePool
        if (holder.currentGroupId() == viewModel.groupId) {
            val memberInfos = holder.memberInfos()
            if(memberInfos != null && memberInfos.isNotEmpty()) {
                Logger.i(TAG, "same groupId=${viewModel.groupId}")
                viewModel.members.clear()
                // Entries whose toMemberItem conversion yields null are dropped, so the list can
                // be shorter than the cache.
                viewModel.members.addAll(holder.memberInfos()!!.map { it.toMemberItem() }.filterNotNull())
                viewModel.memberListLiveData().value = viewModel.members
            } else {
                viewModel.loadMembers()
            }
        } else {
            viewModel.loadMembers()
        }
        setupDynamicPanel()
    }

    /**
     * Without a panel, the feed title, pager and publish button are hidden. The first app bar
     * child gets SCROLL_FLAG_NO_SCROLL so the header stays fixed, and load-more is turned off.
     */
    private fun setupDynamicPanel() {
        val dynamicFragment = ServiceLocator.getService(IFamilyCall::class.java)?.getDynamicPanel(groupId)
        this.dynamicFragment = dynamicFragment
        if (dynamicFragment != null) {
            pagerAdapter = DetailViewPagerAdapter(
                supportFragmentManager, arrayOf(dynamicFragment)
            )
            findViewById<ViewPager?>(R.id.groupdetailViewpager)?.apply {
                // Clears any pages left in the pager before the adapter is attached.
                removeAllViews()
                adapter = pagerAdapter
            }
        } else {
            findViewById<TextView?>(R.id.tv_dynamic_title)?.gone()
            findViewById<ViewPager?>(R.id.groupdetailViewpager)?.gone()
            findViewById<ImageView>(R.id.fabDyanmic)?.gone()
            findViewById<AppBarLayout>(R.id.aGroupLayoutDetail).getChildAt(0)?.apply {
                (layoutParams as? AppBarLayout.LayoutParams?)?.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
            }
            findViewById<SmartRefreshLayout>(R.id.smartFresh).setEnableLoadMore(false)
        }
    }

    private fun onMemberListChanged(members: List<GroupMemberItem?>) {
        memberListView?.refreshData(members)
    }

    /**
     * Only admins see the countdown. For everyone else, the convene row is hidden by
     * onAdminLevelChanged.
     */
    override fun onStartCountdown() {
        val level = viewModel.adminLevelLiveData().value ?: 0
        val admin = RoleUtils.isAdmin(level)
        if (admin) {
            setConveneButtonEnabled(false)
            conveneTimeLayout?.isVisible = true
        }
    }

    /**
     * The emitted value is ignored, since any emission means a convene was sent. The button is
     * disabled and ConveneStateManager owns the timer from then on.
     */
    fun onConveneCountdownChanged(it: Int?) {
        setConveneButtonEnabled(false)
        conveneTimeLayout?.isVisible = true
        ConveneStateManager.startCountdown()
    }

    /**
     * A tick of 0 ends the countdown: the timer row hides and the button is enabled again. Any
     * other value keeps it disabled and shows, for example, "12s".
     */
    override fun onCountdown(remainingSeconds: Int) {
        conveneTimeText?.text = "${remainingSeconds}s"
        if (remainingSeconds == 0) {
            conveneTimeLayout?.isVisible = false
            setConveneButtonEnabled(true)
        } else {
            conveneTimeLayout?.isVisible = true
            setConveneButtonEnabled(false)
        }
    }

    /**
     * Sets the convene row, the member admin icons, the header edit icon and the view model's
     * admin flag together from one level. Each level change rewrites all four.
     */
    fun onAdminLevelChanged(viewModel: GroupDetailViewModel, it: Int) {
        if (RoleUtils.isAdmin(it)) {
            findViewById<RelativeLayout>(R.id.rLayoutConvene)?.isVisible = true
            memberListView?.showAdminIcon(true)
            headerView?.showEditIcon(true)
            viewModel.setAdmin(true)

        } else {
            findViewById<RelativeLayout>(R.id.rLayoutConvene)?.isGone = true
            memberListView?.showAdminIcon(false)
            headerView?.showEditIcon(false)
            viewModel.setAdmin(false)
        }
    }

    /**群详情信息返回后 更新视图*/
    private fun onFamilyInfoLoaded(resp: FamilySvcAggregation.GetFamilyInfoResp) {
        // Cached only when groupInfo is present; otherwise the previous value stays.
        resp.familyInfo.groupInfo?.let {
            groupInfo = GroupInfoEntity(
                it.groupId,
                it.name,
                it.intro,
                it.logoUrl,
            )
        }
        headerView?.setData(resp.familyInfo)
        rankView?.setData(resp.familyInfo.familyBizInfo)
        // Replaces any local adjustments made by earlier remove or update events with the server
        // count.
        memberCount = resp.familyInfo.groupUserStatistic.userCount
        memberListView?.setMemberCount(memberCount)
        resp.familyInfo?.familyBizInfo?.apply {
            ImageLoader.load(this.skin, topBgImage!!)
            ImageLoader.load(this.medalUrl, medalImage!!)
        }
        resp.familyInfo.groupInfo.apply {
            // A pending name takes priority over the current name in the toolbar title.
            if (pendingName.isNullOrEmpty()) {
                findViewById<TextView?>(R.id.tvDynamicDetailTitle)?.text = this.name
            } else {
                findViewById<TextView?>(R.id.tvDynamicDetailTitle)?.text = this.pendingName
            }
        }
    }

    private fun getActionBarHeight(): Int {
        return actionBarHeightDouble
    }

    /**
     * AppBarLayout偏移变化：标题栏透明度随偏移量变化，
     * 并根据累计滑动方向切换发布按钮的选中状态
     */
    private fun onAppBarOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // The alpha grows linearly with the collapse distance and is capped at 1. Example: with a
        // 228 px fade distance, an offset of -114 gives 114 / 228 = 0.5.
        val alpha =
            if (abs(verticalOffset) >= getActionBarHeight()) 1F else abs(verticalOffset) * 1F / getActionBarHeight()
        findViewById<View>(R.id.toolbar_bg)?.apply {
            this.alpha = alpha
        }
        findViewById<TextView>(R.id.tvDynamicDetailTitle)?.apply {
            this.alpha = alpha
        }
        // AppBarLayout offsets run from 0 down to -totalScrollRange. Here scrollDelta still holds
        // the previous offset, so previous minus current is positive while collapsing: -20 to -30
        // gives 10. At full collapse the method returns before any state changes.
        if (abs(verticalOffset) < appBarLayout.totalScrollRange) {
            scrollDelta -= verticalOffset
        } else {
            return
        }
        // The check uses the total from earlier events, before this event's delta is added.
        // Example: deltas of 6 and then 8 make 14, and the flip to collapsed happens on the next
        // event, which selects the publish button.
        if (swipeCounter > 10 && isHeaderExpanded) {
            isHeaderExpanded = false
            swipeCounter = 0
            findViewById<ImageView>(R.id.fabDyanmic).isSelected = !isHeaderExpanded
            Logger.d(TAG, "上滑")
        } else if (swipeCounter < -10 && !isHeaderExpanded) {
            isHeaderExpanded = true
            swipeCounter = 0
            findViewById<ImageView>(R.id.fabDyanmic).isSelected = !isHeaderExpanded
            Logger.d(TAG, "下滑")
        }
        // Only movement in the direction that would flip the state is added, so small reversals
        // don't cancel progress toward the threshold.
        if ((isHeaderExpanded && scrollDelta > 0) || (!isHeaderExpanded && scrollDelta < 0)) {
            swipeCounter += scrollDelta
        }
        // Within 10 px of fully expanded, the button always shows as unselected, whatever the
        // swipe state.
        if (abs(verticalOffset) < 10) {
            findViewById<ImageView>(R.id.fabDyanmic).isSelected = false
        }
        // Stored as the previous offset for the next call's subtraction.
        scrollDelta = verticalOffset
    }

    /**
     * Driven by the dynamic panel. A value of 0 or less makes the header non-scrolling; a positive
     * value lets it scroll and stay collapsed until fully scrolled back. Reassigning layoutParams
     * requests a new layout, so the new flags take effect.
     */
    private fun updateAppBarScrollFlags(dynamicOffset: Int) {
        findViewById<ConstraintLayout?>(R.id.clGroupLayoutDetail)?.apply {
            layoutParams = (findViewById<ConstraintLayout?>(R.id.clGroupLayoutDetail)
                ?.layoutParams as? AppBarLayout.LayoutParams?)?.apply {
                scrollFlags = if (dynamicOffset <= 0) {
                    0
                } else {
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                            AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                }
            }
        }
        if (dynamicOffset <= 0) {
            findViewById<ImageView?>(R.id.fabDyanmic)?.isSelected = false
        }
    }

    /**
     * The row and the text are enabled or disabled together, so the clickable row and the text's
     * look always match.
     */
    private fun setConveneButtonEnabled(enabled: Boolean) {
        if (enabled) {
            findViewById<RelativeLayout?>(R.id.rLayoutConvene)?.apply {
                isEnabled = true
                setBackgroundResource(R.drawable.groupchat_shape_convene_member_btn_joined)
            }
            conveneButton?.apply {
                isEnabled = true
                setTextColor(resources.getColor(R.color.groupchat_333333))
                setCompoundDrawablesWithIntrinsicBounds(R.mipmap.groupchat_convene_icon, 0, 0, 0)
            }
        } else {
            findViewById<RelativeLayout?>(R.id.rLayoutConvene)?.apply {
                isEnabled = false
                setBackgroundResource(R.drawable.groupchat_shape_convene_clicked_member_btn)
            }
            conveneButton?.apply {
                isEnabled = false
                setTextColor(resources.getColor(R.color.groupchat_66333333))
                setCompoundDrawablesWithIntrinsicBounds(R.mipmap.groupchat_convene_icon_half, 0, 0, 0)
            }
        }
    }

    private fun onConveneClick(view: View?) {
        viewModel.convene()
    }

    /**
     * The refresh finishes after 2 seconds even if no FINISH event arrives; onDynamicRefreshFinish
     * can close it sooner. A bare Fragment is passed when no panel exists.
     */
    private fun onRefresh(it: RefreshLayout) {
        ServiceLocator.getService(IFamilyCall::class.java)?.refreshDynamic(dynamicFragment ?: Fragment())
        lifecycleScope.launch {
            delay(2000)
            findViewById<SmartRefreshLayout?>(R.id.smartFresh)?.finishRefresh()
        }
    }

    /**
     * In the current group this opens the invite screen. Elsewhere it acts only on the "加入" label,
     * so "已申请" and a passed "邀请" do nothing.
     */
    private fun onInviteClick(view: View?) {
        if(isSelfGroup()) {
            InviteActivity.start(this)
        } else if (inviteButton?.text == "加入") {
            applyJoinGroup()
        }
    }

    /**
     * result.first is the response and result.second the message shown in JoinResultDialog. A
     * baseResp code of 0 counts as success. An auto-passed audit turns the button into a joined
     * "邀请" and adds the group id to the dialog arguments. On failure, a dialog appears only when a
     * message came back.
     */
    private fun applyJoinGroup() {
        lifecycleScope.launch {
            showLoading()
            val result = viewModel.requestJoinGroup(groupId,inviteId)
            hideLoading()
            val isSuccess = result.first?.baseResp?.code == 0
            if (isSuccess) {
                inviteButton?.text = "已申请"
                Sly.滑.滑(GroupJoinedEvent(groupId))
                val arguments = Bundle().apply {
                    putString("key_join", result.second ?: "")
                }
                val auditStatus: CommonEnums.ApplyJoinGroupAuditStatus? =
                    result.first?.applyJoinGroupInfo?.auditStatus
                if (auditStatus == CommonEnums.ApplyJoinGroupAuditStatus.AUTO_PASSED) {
                    inviteButton?.text = "邀请"
                    arguments.putString("key_groupId", result.first!!.applyJoinGroupInfo.groupId)
                    setInviteButtonStyle(true)
                }
                val dialog = JoinResultDialog().apply { this.arguments = arguments }
                dialog.showDialog(supportFragmentManager, "JoinResultDialog")
            } else {
                result.second?.let {
                    val dialog = JoinResultDialog().apply {
                        this.arguments =
                            Bundle().apply {
                                putString("key_join", it)
                            }
                    }
                    dialog.showDialog(supportFragmentManager, "JoinResultDialog")
                }
            }
        }
    }

    private fun onBackClick(view: View?) {
        finish()
    }

    private fun onSettingClick(view: View?) {
        GroupSettingActivity.start(
            this,
            groupId,
            viewModel.adminLevelLiveData().value ?: RoleManager.defaultRoleLevel(),
            groupInfo
        )

    }


    /**
     * getItem falls back to the first fragment for any position at or beyond the count. fm must
     * not be null because of the !! in the supertype call.
     */
    class DetailViewPagerAdapter(
        fm: FragmentManager?,
        list: Array<Fragment>,
    ) :
        FragmentStatePagerAdapter(fm!!) {

        private val fragments: Array<Fragment> = list

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return if (position < count) fragments[position] else fragments[0]
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown callbacks to this activity once it is destroyed.
        ConveneStateManager.unregister(this)
        Sly.滑.ﴯ(this)
    }

    @MessageBinding(scheduler = 0)
    fun exitOrJoinGroupCloseActivity(event: ExitOrJoinGroupEvent) {
        finish()
    }

    @MessageBinding(scheduler = 0)
    fun roleUpdateEvent(event: RoleUpdateEvent) {
        // Updates the matched member's level and name; a level missing from roleNameMap gets an
        // empty name. The list is then sorted by level, highest first, and republished, even when
        // no uid matched. sortedWith is stable, so members with the same level keep their order.
        val member =
            viewModel.members.find { candidate -> candidate.info().uid() == event.uid() }
        member?.run { this.role().level = event.role() }
        member?.run { this.role().name = RoleManager.roleNameMap[event.role()] ?: "" }
        //排序
        val sorted =
            viewModel.members.sortedWith(Comparator { o1, o2 ->
                compareValues(o2.role().level, o1.role().level)
            })
        viewModel.members.clear()
        viewModel.members.addAll(sorted)
        viewModel.memberListLiveData().value = viewModel.members
    }

    @MessageBinding(scheduler = 0)
    fun memberRemoveEvent(event: MemberRemoveEvent) {
        val member =
            viewModel.members.find { candidate -> candidate.info().uid() == event.uid() }
        // The list is republished even when no uid matched.
        viewModel.members.remove(member)
        viewModel.memberListLiveData().value = viewModel.members
        // Decrements the count on each event.
        memberCount--
        memberListView?.setMemberCount(memberCount)
    }

    @MessageBinding(scheduler = 0)
    fun onDynamicRefreshFinish(event: DynamicRefreshFinishEvent) {
        // A FINISH state closes the pull-to-refresh, and a SCROLL_FLAGS state passes event.value()
        // to updateAppBarScrollFlags. Other states are ignored.
        if (event.state() == DynamicRefreshState.FINISH) {
            findViewById<SmartRefreshLayout?>(R.id.smartFresh)?.finishRefresh()
        } else if (event.state() == DynamicRefreshState.SCROLL_FLAGS) {
            updateAppBarScrollFlags(event.value())
        }
    }




    @MessageBinding(scheduler = 0)
    fun groupEditChangeEvent(event: PropUsedMessage) {
        // Matches only against loaded family info, so events that arrive before the response can
        // match only when their own groupId is also null.
        val groupId = viewModel.familyInfoLiveData().value?.familyInfo?.groupInfo?.groupId
        if(groupId == event.groupId()) {
            viewModel.setAdmin(true)
        }
    }

    @MessageBinding(scheduler = 0)
    fun familyTitleChangedEvent(event: FamilyTitleChangedEvent) {
        val groupId = viewModel.familyInfoLiveData().value?.familyInfo?.groupInfo?.groupId
        if(groupId == event.groupId()) {
            headerView?.updateFamilyTitle(event.title())
        }

    }

    //在线人数变换更新成员列表
    @MessageBinding(scheduler = 0)
    fun groupUserUpdateEvent(event: CurrencyChargeMessage) {
        // Replaces the whole member list with the shared cache and recounts from the list size.
        // The handler returns early when the cache is null and does nothing when it is empty.
        // Items that fail toMemberItem are dropped, so the count can differ from the cache size.
        if(groupId == event.groupId()) {
            val memberInfo = CurGroupChatDataCachePool.memberInfos() ?: return
            if (!memberInfo.isNullOrEmpty()) {
                Logger.i(TAG, "groupUserUpdateEvent $groupId")
                viewModel.apply {
                    setLoading(false)
                    viewModel.members.clear()
                    viewModel.members.addAll(memberInfo.map { it.toMemberItem() }.filterNotNull())
                    viewModel.memberListLiveData().value = viewModel.members
                    memberCount = viewModel.members.size
                    memberListView?.setMemberCount(memberCount)
                }
            }
        }
    }

    /**
     * "Self" here means the group VoiceGroupManager currently reports as joined. It decides
     * between the invite and join flows and whether settings and publishing are shown.
     */
    private fun isSelfGroup(): Boolean {
        return groupId == VoiceGroupManager.getGroupId()
    }


}
