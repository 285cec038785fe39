/*
 * Shows a bottom-anchored gift picker with pages of gifts: an optional gold page, a normal page,
 * an optional guard page and a baggage page. It tracks the chosen gift, count and receiver, and
 * hands each send request to the callbacks passed to setup. setup must run before the view is
 * created, because initViewModel passes sid, anchorUid and channel id to an activity-scoped
 * GiftBarViewModel, and initViews reads every flag. Gift pages post their choices through the view
 * model's giftChooseInfo LiveData, which reaches onEvent and then selectGift, updating the send
 * buttons, description and intimacy text. Page positions come from companion getters that derive
 * each index from the one before it, and initViewPager must add pages in that same order. Account
 * updates can rebuild the pager to add or drop the gold page.
 */
package com.dorvarex.girgir.revenue.gift.giftbar

import account.AccountManager
import android.app.Dialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.duowan.voice.videochat.api.IMediaCenter
import com.duowan.voice.videochat.api.IVideoChatService
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.util.AmountUtil
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.glide.glideUtils
import com.dorvarex.girgir.framework.glide.loadCircle
import com.dorvarex.girgir.framework.kv.KvStore
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.JsonUtil
import com.dorvarex.girgir.framework.util.LayoutUtils
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.framework.widget.image.CircleImageView
import com.dorvarex.girgir.framework.widget.setOnClick
import com.dorvarex.girgir.framework.widget.viewpager.RtlViewPager
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.config.IntimateConfig
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.revenue.R
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.dorvarex.girgir.revenue.api.gift.CloseGiftDialogEvent
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.revenue.gift.RevenueConfigServiceImpl
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogScene
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogTab
import com.dorvarex.girgir.revenue.gift.beans.GoldGiftConfig
import com.dorvarex.girgir.revenue.gift.beans.ReceiveGiftRecordConfig
import com.dorvarex.girgir.revenue.gift.giftbar.adapter.GiftCountAdapter
import com.dorvarex.girgir.revenue.gift.giftbar.adapter.MicUsersAdapter
import com.dorvarex.girgir.revenue.gift.giftbar.widget.GiftDescriptionFloatView
import com.dorvarex.girgir.revenue.gift.giftbar.widget.UserSelectWindow
import com.dorvarex.girgir.revenue.giftbar.bean.GiftChooseInfo
import com.dorvarex.girgir.revenue.giftbar.widget.BaseGiftFragment
import com.lorranex.turnover.gift.bean.GiftInfo
import com.yy.simpleui.util.SpannableUtil
import com.yy.spf.proto.nano.SpfImcustom
import gender.GenderHelper
import giftstore.GiftResultStore
import log.Logger
import org.json.JSONObject
import service.ServiceLocator
import sp.SpUtil
import thread.ThreadUtil
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.live.utils.DimensUtils
import tv.athena.util.AppContextHolder
import tv.athena.util.FP
import tv.athena.util.common.ScreenUtils
import wallet.UserAccountInfo

class GiftBarDialog : BaseDialog() {

    /**
     * Tab positions live in the companion, so every GiftBarDialog instance in the process shares
     * them and they persist after a dialog is destroyed; initViewPager rewrites goldTabIndex and
     * hasGuardTab each time it builds the pages.
     */
    companion object {

        /**
         * Position of the gold page: 0 when initViewPager added it as the first page, -1 when it
         * is absent. currentTab is never negative, so comparisons with it fail while the gold page
         * is absent.
         */
        private var goldTabIndex = -1
        private var hasGuardTab = true
        /**
         * These initial values are computed in declaration order during companion initialization:
         * normal is 0, then getNormalIndex gives guard 1 and getGuardIndex gives baggage 2. The
         * getters overwrite them on every read.
         */
        private var normalTabIndex = -1 + 1
        private var guardTabIndex = getNormalIndex() + 1
        private var baggageTabIndex = getGuardIndex() + 1

        fun getGoldIndex(): Int {
            return goldTabIndex
        }

        // 每次读取都按前一个 tab 的下标重新计算
        fun getNormalIndex(): Int {
            normalTabIndex = getGoldIndex() + 1
            return normalTabIndex
        }

        /**
         * Guard always sits right after normal. The value is computed even when no guard page
         * exists; it then equals the baggage position, and callers test baggage first.
         */
        fun getGuardIndex(): Int {
            guardTabIndex = getNormalIndex() + 1
            return guardTabIndex
        }

        /**
         * Baggage is the last page, after guard when hasGuardTab is set and after normal
         * otherwise. Example with the gold page shown in a guard scene: gold 0, normal 1, guard 2,
         * baggage 3. With neither: normal 0, baggage 1.
         */
        fun getBaggageIndex(): Int {
            baggageTabIndex = (if (hasGuardTab) getGuardIndex() else getNormalIndex()) + 1
            return baggageTabIndex
        }

        /**
         * Pager adapter over the dialog's own fragments list, the same instance rather than a
         * copy, so getCount follows later changes to that list. Titles are empty because the tab
         * labels are separate TextViews wired in initViews.
         */
        class GiftPagerAdapter(
            val mlistFragment: ArrayList<BaseGiftFragment>,
            fm: FragmentManager
        ) : FragmentPagerAdapter(fm) {

            override fun getCount(): Int {
                return mlistFragment.size
            }

            override fun getItem(position: Int): Fragment {
                return mlistFragment[position]
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return ""
            }
        }
    }

    /**
     * 是否显示金币tab
     */
    private var goldFlag = false
    /**
     * Holds the last result of checkSupportsGold, as goldFlag holds the last result of
     * checkGoldTab.
     */
    private var supportsGoldFlag = false
    /**
     * Scenes that get a guard page; isGuardScene checks scene against this list on every call.
     */
    private val guardScenes = arrayOf(
        GiftDialogScene.GIFT_DIALOG_SCENE_IM,
        GiftDialogScene.GIFT_DIALOG_SCENE_1V1
    )
    /**
     * Scenes in which a gold page may be offered, checked by checkSupportsGold. loadGoldTab still
     * applies its income and verification rules before the page appears.
     */
    private val goldScenes = arrayOf(
        GiftDialogScene.GIFT_DIALOG_SCENE_IM,
        GiftDialogScene.GIFT_DIALOG_SCENE_1V1
    )
    /**
     * Count picker popup, created once in showCountWindow together with its ListView and reused on
     * later opens.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Supplied through setup; used to build UserSelectWindow and to observe the cached channel
     * users shown in it.
     */
    private var revenueCallback: IGiftUIService.IRevenueCallback? = null
    /**
     * Invoked from the confirm button of the send-all-package dialog with the receiver and a copy
     * of the package list.
     */
    private var clickPackageSendAllCallback: ((receive: GirgirUser.UserInfo, gifts: List<GiftInfo>?, tab: GiftDialogTab) -> Unit)? =
        null
    /**
     * Passed to GiftBarViewModel.setup, and compared with the receiver uid in initMicUsers for
     * channel 2055.
     */
    private var anchorUid: Long = 0
    /**
     * Time at which initViews ran, used as the current time in the tip interval check.
     */
    private var lastShowTime: Long = 0L
    private var micUsersAdapter: MicUsersAdapter? = null
    /**
     * Position of the page currently selected in the pager, updated in onPageSelected. Every tab
     * comparison and GiftResultStore.recordGiftResult read it.
     */
    var currentTab = 0
    /*点击用户卡片回调*/
    private var userCardCallback: ((uid: Long) -> Unit)? = null
    /**
     * When true, the receiver list is reduced to toUser and the receiver name and profile card row
     * is shown.
     */
    private var onlyShowToUser: Boolean = false
    private var showSendAllMic: Boolean = false
    /**
     * Receivers offered in the mic list; initMicUsers may replace it with a one-item list holding
     * toUser.
     */
    private var users: List<GirgirUser.UserInfo>? = null
    private var listView: ListView? = null
    /**
     * Latest account snapshot from IPayUIService, read by updateBalanceText.
     */
    private var accountInfo: UserAccountInfo? = null
    /*显示发送给全部的包裹礼物*/
    private var showSendAllPackage = false
    /**
     * Cache written by isGuardScene each time it runs.
     */
    private var isGuardScene = false
    /**
     * Created lazily in showCountWindow, which switches it between the chest and normal count
     * sets.
     */
    private var giftCountAdapter: GiftCountAdapter? = null
    /*收礼人信息*/
    private var showReceiveUserInfo: Boolean = false

    /*点击发送的回调*/
    private var clickSendCallback: ((
        receiver: GirgirUser.UserInfo?,
        giftInfo: GiftInfo,
        count: Int, isPopUpdate: Boolean, sendToAllMic: Boolean, scene: GiftDialogScene,
        tab: GiftDialogTab
    ) -> Unit)? = null
    /**
     * Current receiver. Set by setup, by a tap on a mic user, by the select-user window and by
     * onSendClick's fallback to the first user. Sends and invites need it non-null.
     */
    private var toUser: GirgirUser.UserInfo? = null
    /**
     * Passed to the view model; it also chooses the isMySelf rule in initMicUsers and the value
     * getGiftType reports.
     */
    private var giftChannelId = 0
    private var sid = 0L
    /**
     * Computed in initViews from the stored tip time and the stored show count.
     */
    private var showTip = false
    private var viewModel: GiftBarViewModel? = null
    /**
     * Switches the receiver UI between the select-user window (initSelectUserView) and the mic
     * list (initMicUsers); only one of the two does any work.
     */
    private var showSelectUserDialog: Boolean = false
    /**
     * Time the tip was last recorded, loaded from preferences in onCreate; initViews compares the
     * current time against it using tipInterval.
     */
    private var tipShowTime = 0L
    /**
     * View lookups keyed by id. findViewByIdOrNull fills it, and onDestroyView clears it so no
     * view from a destroyed hierarchy is reused.
     */
    private val cachedViews = mutableMapOf<Int, View>()
    /*发送礼物的场景*/
    private var scene: GiftDialogScene = GiftDialogScene.GIFT_DIALOG_SCENE_IM
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            tipShowTime = SpUtil.getLong(it, "tipShowTime", 0)
        }
        Sly.register(this)
    }

    /**
     * Pages in pager order: gold (optional), normal, guard (optional), baggage. This order must
     * match the companion index getters.
     */
    private val fragments = arrayListOf<BaseGiftFragment>()
    /**
     * Sixty seconds in milliseconds.
     */
    private var tipInterval = 60 * 1000L
    /*直接弹出对应的tab页*/
    private var targetTab: GiftDialogTab? = GiftDialogTab.GIFT_DIALOG_TAB_NORMAL

    /**
     * Holds the per-user gold page flags (real-name verification and whether to show the page),
     * keyed with AccountManager.uid().
     */
    private val shared by lazy { KvStore.getDefault() }

    /**
     * Reporting value set by initSource: 0 by default, and inside a 1v1 function 1 or 2 depending
     * on isVideo.
     */
    private var intimateSource = "0"

    /**
     * Builds a dialog with no title, pinned to the bottom, with a transparent window background,
     * the bottom dialog animation style and cancel on outside touch. onStart later stretches it to
     * screen width.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.BottomGiftDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window!!.let {
            val wmlp = it.attributes
            wmlp.gravity = Gravity.BOTTOM
            it.attributes = wmlp
            it.attributes.windowAnimations = R.style.commonresource_BottomDialogAnimation
        }
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    /**
     * Stores the current tab, selected gift and count in GiftResultStore so the next dialog can
     * reopen on that tab with that count. viewModel!! throws when the view model was never
     * created; that exception is caught and logged before super.onDestroy runs.
     */
    override fun onDestroy() {
        try {
            GiftResultStore.instance().recordGiftResult(
                currentTab,
                viewModel?.selectedGift(),
                viewModel!!.count()
            )
        } catch (e: Exception) {
            Logger.e("GiftBarDialog", "recordGiftResult fail", e)
        }
        super.onDestroy()
        Sly.unRegister(this)
    }

    /**
     * Resets the activity-scoped view model's choice to null. An observer attached by a later
     * dialog then receives null, which onEvent ignores, instead of the old choice.
     */
    override fun onDestroyView() {
        viewModel?.giftChooseInfo()?.value = null
        // Drops the page list and detaches the pager listener and adapter before the view goes,
        // and stops the free-gift countdown started by updateSendButtons.
        fragments.clear()
        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)?.clearOnPageChangeListeners()
        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)?.adapter = null
        FreeGiftUtil.stopTimer()
        super.onDestroyView()
        // Cleared after super so no cached view outlives its hierarchy; the next view fills the
        // cache again.
        cachedViews.clear()

    }

    override fun onPause() {
        super.onPause()
        // Drops the window animation set in onCreateDialog once the dialog has been paused.
        dialog?.window?.setWindowAnimations(0)

    }

    override fun onStart() {
        super.onStart()
        // Width is set here rather than in onCreateDialog: full screen width, with the height
        // wrapping the content.
        dialog?.window?.setLayout(ScreenUtils.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViewModel must come first, because initViews observes the view model and selectGift
        // writes to it.
        initViewModel()
        initViews()

    }

    /**
     * Gender 0 uses the pink background with the female icon, 1 the blue background with the male
     * icon, and any other value keeps the yellow background with the secret icon. Both are applied
     * to the gender badge inside ll_select_user.
     */
    private fun setSelectedGenderView(gender: Int) {
        var bg = R.drawable.shape_yellow_rad_8
        var icon = R.drawable.ico_secret
        when (gender) {
            0 -> {
                bg = R.drawable.shape_pink_rad_10
                icon = R.drawable.ico_female
            }
            1 -> {
                bg = R.drawable.shape_blue_rad_8
                icon = R.drawable.ico_male
            }
        }
        findViewByIdOrNull<View>(R.id.ll_select_user)?.run {
            findViewById<ImageView>(R.id.iv_gender)?.setBackgroundResource(bg)
        }
        findViewByIdOrNull<View>(R.id.ll_select_user)?.run {
            findViewById<ImageView>(R.id.iv_gender)?.setImageResource(icon)
        }
    }

    private fun initViewModel() {
        viewModel =
            ViewModelProviders.of(requireActivity()).get(GiftBarViewModel::class.java).apply {
                setup(sid, anchorUid, giftChannelId)
                loadGifts()
                loadPackageGifts()
            }
        // Each gift choice posted by a page is routed to onEvent, which ignores choices that do
        // not come from currentTab.
        viewModel?.giftChooseInfo()?.observe(this, Observer {
            onEvent(it)
        })
    }

    private fun initAccount() {
        // Requests a fresh account. On every emission the observer stores the snapshot, lets
        // loadGoldTab decide on the gold page from its expand data, and refreshes the balance row.
        viewModel?.refreshAccount()
        ServiceLocator.finder.find(IPayUIService::class.java)
            ?.userAccountLiveData?.observe(this, Observer {
                accountInfo = it
                it?.expand?.let {
                    loadGoldTab(it)
                }
                updateBalanceText()
            })
    }

    private fun updateBalanceText() {
        // On the gold page the balance row shows gold and hides recharge and the detail arrow.
        // Every other page, and every page while goldTabIndex is -1, shows the diamond balance.
        val isDiamond = currentTab != goldTabIndex
        findViewByIdOrNull<TextView>(id = R.id.tv_recharge)?.visibility =
            if (isDiamond) View.VISIBLE else View.GONE
        findViewByIdOrNull<ImageView>(id = R.id.iv_diamond_detail)?.visibility =
            if (isDiamond) View.VISIBLE else View.GONE
        accountInfo?.let { info ->
            // 账户类型：76 钻石，77 金币
            val amount =
                info.accounts?.firstOrNull {
                    it.type == if (isDiamond) 76 else 77
                }?.amount ?: 0L
            Logger.d(
                "GiftBarDialog",
                "updateBalanceText currentPos:$currentTab amount:$amount expand:${info.expand}"
            )
            findViewByIdOrNull<TextView>(R.id.tv_diamond_count)?.let {
                it.text = AmountUtil.format(amount)
            }
            findViewByIdOrNull<ImageView>(R.id.iv_diamond)?.setImageResource(if (isDiamond) R.drawable.icon_diamond else R.drawable.icon_gold)

        }
    }

    /**
     * True once GiftShowCount has been saved as a positive value; without a context it reports
     * false.
     */
    private fun hasShownGiftCount(): Boolean {
        var giftCount = 0
        if (context != null) {
            giftCount = SpUtil.getInt(requireContext(), "GiftShowCount", 0)
        }
        return giftCount > 0
    }

    /**
     * Does nothing without a context.
     */
    private fun saveGiftShowCount(count: Int) {
        if (context != null) {
            SpUtil.putInt(requireContext(), "GiftShowCount", count)

        }
    }

    /**
     *
     * @param toUser 目标接收人
     * @param sid 频道id
     * @param anchorUid 主播uid
     * @param users 可调整接收人列表
     * @param showReceiveUserInfo 接收人信息显示
     * @param onlyShowToUser 只显接收人信息，等同可调整接收人为1
     * @param showSelectUserDialog 显示选定接收人弹窗
     * @param showSendAllPackage 显示包裹全部发送
     * @param showUserCardCallback 用户卡片点击回调
     * @param clickSendCallback 点击发送回调
     * @param clickPackageSendAllCallback 包裹全部发送
     * @param clickGiftInviteCallback 礼物邀约
     */
    fun setup(
        toUser: GirgirUser.UserInfo?,
        giftChennelId: Int,
        sid: Long? = 0L,
        anchorUid: Long? = 0L,
        users: List<GirgirUser.UserInfo>? = null,
        showReceiveUserInfo: Boolean = false,
        onlyShowToUser: Boolean = false,
        showSelectUserDialog: Boolean = false,
        showSendAllPackage: Boolean = false,
        showSendAllMic: Boolean = false,
        showUserCardCallback: ((uid: Long) -> Unit)? = null,
        clickSendCallback: ((
            receiver: GirgirUser.UserInfo?,
            giftInfo: GiftInfo,
            count: Int, isPopUpdate: Boolean, sendToAllMic: Boolean, scene: GiftDialogScene,
            tab: GiftDialogTab
        ) -> Unit)? = null,
        clickPackageSendAllCallback: ((receive: GirgirUser.UserInfo, gifts: List<GiftInfo>?, tab: GiftDialogTab) -> Unit)? = null,
        clickGiftInviteCallback: ((giftInfo: GiftInfo, number: Int) -> Unit)? = null,
        revenueCallback: IGiftUIService.IRevenueCallback? = null,
        scene: GiftDialogScene,
        targetTab: GiftDialogTab? = GiftDialogTab.GIFT_DIALOG_TAB_NORMAL
    ) {
        // Only stores values. The view model and the views read them later in onViewCreated, so
        // setup must be called before the dialog's view is created.
        this.toUser = toUser
        // A null sid or anchorUid is stored as 0.
        this.sid = sid ?: 0
        this.anchorUid = anchorUid ?: 0
        this.giftChannelId = giftChennelId
        this.clickSendCallback = clickSendCallback
        this.clickPackageSendAllCallback = clickPackageSendAllCallback
        this.users = users
        this.onlyShowToUser = onlyShowToUser
        this.showSelectUserDialog = showSelectUserDialog
        this.showSendAllPackage = showSendAllPackage
        this.showSendAllMic = showSendAllMic
        this.userCardCallback = showUserCardCallback
        this.showReceiveUserInfo = showReceiveUserInfo
        this.revenueCallback = revenueCallback
        this.targetTab = targetTab
        this.scene = scene
    }


    /**
     * Enabling keeps the chosen count, except that a chest allows at most 10: a chest with count
     * 66 is reset to 1 and the label updated. Disabling forces the count to 1 and greys the count
     * button, which updateSendButtons does for free gifts.
     */
    fun setSendCountEnabled(enable: Boolean) {
        if (enable) {
            val giftInfo = viewModel?.selectedGift()
            // Type 15 is the chest case here and in every other chest check in this dialog.
            val isChest = giftInfo?.type == 15
            val count = viewModel?.count() ?: 0
            if (isChest && count > 10) {
                viewModel?.setCount(1)
                findViewByIdOrNull<TextView>(R.id.tv_send_count)?.let {
                    it.text = viewModel?.count().toString()

                }
            }
            findViewByIdOrNull<LinearLayout>(R.id.ll_send_count)?.isEnabled = true
            findViewByIdOrNull<TextView>(R.id.tv_send_count)?.setTextColor(
                ContextCompat.getColor(
                    AppContextHolder.getAppContext(),
                    R.color.text_8_ffffff
                )
            )

        } else {
            findViewByIdOrNull<TextView>(R.id.tv_send_count)?.text = 1.toString()
            viewModel?.setCount(1)
            findViewByIdOrNull<LinearLayout>(R.id.ll_send_count)?.isEnabled = false
            findViewByIdOrNull<TextView>(R.id.tv_send_count)?.setTextColor(
                ContextCompat.getColor(
                    AppContextHolder.getAppContext(),
                    R.color.text_44_80ffffff
                )
            )

        }
    }

    private fun initRecordView() {
        // The gift record entry appears only for a user on a mic seat, outside a 1v1 function,
        // when the config gives an Android url. The first two checks treat a missing service as
        // false.
        if (!BooleanUtil.isTrue(ServiceLocator.finder.find(IVideoChatService::class.java)?.amIOnMicSeat())) return
        if (BooleanUtil.isTrue(ServiceLocator.finder.find(IVideoChatService::class.java)?.isIn1v1Function())) return
        val url = AppConfigV2.getValue(
            AppConfigKey.GIFT_RECEIPT_RECORD_URL_CONFIG,
            ReceiveGiftRecordConfig::class.java
        )?.androidUrl ?: return
        findViewByIdOrNull<TextView>(R.id.tv_gift_record)?.visibility = View.VISIBLE
        findViewByIdOrNull<TextView>(R.id.tv_gift_record)?.setOnClick {
            GiftRecordOpener.open(url)
        }
    }

    /**
     * Does nothing without a context, and the in-memory tipShowTime is left unchanged.
     */
    private fun saveTipShowTime(time: Long) {
        if (context != null) {
            SpUtil.putLong(requireContext(), "tipShowTime", time)

        }
    }

    /**
     * Chest gifts show a fixed text. Other gifts use the intimacy field of the gift's desc JSON,
     * falling back to currencyAmount and then to 0, multiplied by the count. Example: no intimacy
     * field, currencyAmount 10 and count 5 give 50.
     */
    private fun updateIntimacy() {
        val giftInfo = viewModel?.selectedGift()
        val isChest = giftInfo?.type == 15
        if (isChest) {
            findViewByIdOrNull<TextView>(R.id.tv_gift_intimate)!!.text =
                getString(R.string.im_suprise_gift_intimate)
        } else {
            val intimacy =
                runCatching { giftInfo?.desc?.getLong("intimacy") }.getOrNull()?.also {
                    Logger.d(
                        "GiftBarDialog",
                        "select item intimacy $it"
                    )
                } ?: giftInfo?.currencyAmount ?: 0L
            findViewByIdOrNull<TextView>(R.id.tv_gift_intimate)!!.text = getString(
                R.string.im_gift_intimate,
                intimacy * (viewModel?.count() ?: 0)
            )
        }
    }

    /**
     * Sets intimateSource before reporting the dialog-open event with it; outside a 1v1 function
     * the value stays 0.
     */
    private fun initSource() {
        if (BooleanUtil.isTrue(ServiceLocator.finder.find(IVideoChatService::class.java)?.isIn1v1Function())) {
            intimateSource = if (ServiceLocator.finder.find(IVideoChatService::class.java)
                    ?.isVideo() == true
            ) {
                "1"
            } else {
                "2"
            }
        }

        ServiceLocator.finder.find(IHiido::class.java)?.sendEvent(
            "20401",
            "0001",
            intimateSource
        )
    }


    /**
     * Runs once per view. It sets direction-dependent backgrounds, the tip state and click
     * handlers, builds the pages, then picks the start page and sets up the receiver, record and
     * account views. Order matters: tv_send_all_mic's selection is restored before initMicUsers
     * reads it, and initViewPager runs before the pending and target tabs are applied.
     */
    private fun initViews() {
        initSource()
        if (LayoutUtils.isRtl()) {
            findViewByIdOrNull<ImageView>(id = R.id.iv_diamond_detail)
                ?.setImageResource(R.drawable.ico_arrow_right_rtl)

            findViewByIdOrNull<TextView>(id = R.id.tv_send)
                ?.setBackgroundResource(R.drawable.bg_send_gift_rtl)

            findViewByIdOrNull<LinearLayout>(id = R.id.ll_send_count)
                ?.setBackgroundResource(R.drawable.bg_send_count)
        } else {

            findViewByIdOrNull<ImageView>(id = R.id.iv_diamond_detail)
                ?.setImageResource(R.drawable.ico_arrow_right)

            findViewByIdOrNull<TextView>(id = R.id.tv_send)
                ?.setBackgroundResource(R.drawable.bg_send_gift)

            findViewByIdOrNull<LinearLayout>(id = R.id.ll_send_count)
                ?.setBackgroundResource(R.drawable.bg_send_count)
        }
        // The receiver row is shown only when showReceiveUserInfo was passed to setup.
        findViewByIdOrNull<RelativeLayout>(R.id.rl_top)!!.visibility =
            if (showReceiveUserInfo) View.VISIBLE else View.GONE

        // Tip rule: if more than tipInterval has passed since the saved tip time, the current time
        // is saved and the tip is shown; otherwise the tip shows only if GiftShowCount was never
        // saved. Example: a saved time of 0 leaves a gap far above 60000 ms, so the time is
        // stored. Showing the tip stores GiftShowCount as 1.
        lastShowTime = System.currentTimeMillis()
        showTip = true
        val cur = lastShowTime
        if (cur - tipShowTime > tipInterval) {
            saveTipShowTime(cur)
            showTip = true
        } else {
            showTip = !hasShownGiftCount()
        }
        if (showTip) {
            saveGiftShowCount(1)
        }
        // The tab handlers only move the pager; onPageSelected does the rest of the work.
        findViewByIdOrNull<LinearLayout>(R.id.ll_send_count)?.setOnClickListener(this::onCountClick)
        findViewByIdOrNull<TextView>(R.id.tv_send)!!.setOnClickListener(this::onSendClick)
        findViewByIdOrNull<TextView>(R.id.tv_gold)!!.setOnClickListener(this::onGoldTabClick)
        findViewByIdOrNull<TextView>(R.id.tv_gift)!!.setOnClickListener(this::onNormalTabClick)
        findViewByIdOrNull<TextView>(R.id.tv_baggage)!!.setOnClickListener(this::onBaggageTabClick)
        findViewByIdOrNull<TextView>(R.id.tv_guard)!!.setOnClickListener(this::onGuardTabClick)
        findViewByIdOrNull<RelativeLayout>(R.id.rl_diamond)!!.setOnClickListener(this::onDiamondClick)

        if (showSendAllMic) {
            findViewByIdOrNull<RelativeLayout>(R.id.rl_send_all_mic)!!.visibility =
                View.VISIBLE
            // Restores the send-to-all-mic choice that IGiftUIService keeps across dialogs; a
            // missing service means unselected.
            findViewByIdOrNull<TextView>(R.id.tv_send_all_mic)!!.isSelected =
                ServiceLocator.finder.find(IGiftUIService::class.java)?.isSelectSendAllMic ?: false
            findViewByIdOrNull<TextView>(R.id.tv_send_all_mic)!!.setOnClickListener(this::onSendAllMicClick)
        }
        findViewByIdOrNull<TextView>(R.id.tv_send_all_package)!!.setOnClickListener(this::onSendAllPackageClick)

        // Only a request: setInviteVisibility may still hide the invite button, depending on
        // config, scene and gender.
        setInviteVisibility(View.VISIBLE)
        findViewByIdOrNull<TextView>(R.id.tv_gift_invite)!!.setOnClickListener(this::onGiftInviteClick)

        // The send-all-package button shows only when setup enabled it, the package list is
        // non-empty and the baggage page is current. updateTabAlpha applies the same rule on page
        // changes.
        viewModel?.packageGifts()?.observe(this, Observer {
            if (showSendAllPackage && BooleanUtil.isTrue(it.packageGiftList?.isNotEmpty()) && currentTab == getBaggageIndex())
                findViewByIdOrNull<TextView>(R.id.tv_send_all_package)!!.visibility =
                    View.VISIBLE
            else
                findViewByIdOrNull<TextView>(R.id.tv_send_all_package)!!.visibility =
                    View.GONE
        })

        // Once the pages exist, the tab the previous dialog saved in GiftResultStore is reopened
        // if it is in range. selectTargetTab runs afterwards, so a matching targetTab takes
        // precedence.
        initViewPager()
        GiftResultStore.instance().load()
        if (GiftResultStore.instance().pendingTab != -1 && GiftResultStore.instance().pendingTab < fragments.size) {
            findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.setCurrentItem(GiftResultStore.instance().pendingTab)
        }
        selectTargetTab()
        // Only one of these two receiver setups does any work, chosen by showSelectUserDialog.
        initSelectUserView()
        initMicUsers()
        initRecordView()
        // Runs last, because the account observer can call loadGoldTab, which may rebuild the
        // pages and reselect the target tab.
        initAccount()
    }

    /**
     * Moves the pager to the page named by targetTab when that page exists, checked as
     * fragments.size >= index + 1. Example: a guard scene without gold gives pages normal, guard,
     * baggage; baggage index 2 with size 3 passes. A null targetTab, a gold target with no gold
     * page, or a guard target outside a guard scene leaves the pager where it is.
     */
    private fun selectTargetTab() {
        Logger.d("GiftBarDialog", "scene:$scene mTargetTab:$targetTab ${fragments.size}")
        when (targetTab) {
            GiftDialogTab.GIFT_DIALOG_TAB_GOLD -> {
                if (fragments.size >= goldTabIndex + 1 && goldTabIndex >= 0) {
                    findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)?.setCurrentItem(
                        goldTabIndex
                    )
                }
            }
            GiftDialogTab.GIFT_DIALOG_TAB_NORMAL -> {
                if (fragments.size >= getNormalIndex() + 1) {
                    findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)?.setCurrentItem(
                        getNormalIndex()
                    )
                }
            }
            GiftDialogTab.GIFT_DIALOG_TAB_BAGGAGE -> {
                if (fragments.size >= getBaggageIndex() + 1) {
                    findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)?.setCurrentItem(
                        getBaggageIndex()
                    )
                }
            }
            GiftDialogTab.GIFT_DIALOG_TAB_GUARD -> {
                if (isGuardScene() && fragments.size >= getGuardIndex() + 1) {
                    findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)?.setCurrentItem(
                        getGuardIndex()
                    )
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * In select-user mode the mic list, receiver name, cards and mask are hidden. The selector
     * text and its avatar row both open UserSelectWindow.
     */
    private fun initSelectUserView() {
        if (!showSelectUserDialog) return
        findViewByIdOrNull<RecyclerView>(R.id.rv_mic_users)?.visibility = View.GONE
        findViewByIdOrNull<TextView>(R.id.tv_receiver_name)?.visibility = View.GONE
        findViewByIdOrNull<TextView>(R.id.tv_profile_card)?.visibility = View.GONE
        findViewByIdOrNull<TextView>(R.id.tv_love_card)?.visibility = View.GONE
        findViewByIdOrNull<View>(R.id.view_mic_mask)?.visibility = View.GONE
        findViewByIdOrNull<TextView>(R.id.tv_select_user)?.visibility = View.VISIBLE
        findViewByIdOrNull<TextView>(R.id.tv_select_user)?.setOnClick {
            showSelectUsersWindow()
        }
        findViewByIdOrNull<View>(R.id.ll_select_user)?.setOnClick {
            showSelectUsersWindow()
        }
    }

    /**
     * 初始麦序用户列表
     */
    private fun initMicUsers() {
        // Mic-list mode only; skipped when the select-user window is used.
        if (showSelectUserDialog) return
        // For channel 2055 the adapter is told whether the receiver is the anchor; a null receiver
        // is compared as -1.
        val isMySelf = if (giftChannelId == 2055) {
            anchorUid == (toUser?.uid ?: -1L)
        } else {
            false
        }
        // Mute indicators are shown unless the list is reduced to the receiver.
        val show = !onlyShowToUser
        val configString = AppConfigV2.getStringValue(AppConfigKey.ROOM_POSITION_TAG_CONFIG)
        // First entry of the JSON string list in ROOM_POSITION_TAG_CONFIG, or an empty string when
        // the config, the list or its first entry is missing.
        val position =
            if (configString != null) JsonUtil.parseList(configString, String::class.java)?.let {
                if (it.isNotEmpty()) {
                    it.get(0)
                } else ""
            } ?: "" else ""
        micUsersAdapter =
            MicUsersAdapter(context, isMySelf, showMute = show, uidStr = position)
        micUsersAdapter!!.apply {
            // Starts the adapter with the send-to-all-mic state restored in initViews.
            setSendAll(findViewByIdOrNull<TextView>(R.id.tv_send_all_mic)!!.isSelected)
        }
        findViewByIdOrNull<RecyclerView>(R.id.rv_mic_users)!!.adapter = micUsersAdapter
        findViewByIdOrNull<RecyclerView>(R.id.rv_mic_users)!!.addItemDecoration(
            object : RecyclerView.ItemDecoration() {}
        )
        //初始化数据
        if (users.isNullOrEmpty() && toUser != null || onlyShowToUser && toUser != null) {
            // Reached when there is a receiver and either no list or onlyShowToUser is set (&&
            // binds tighter than ||); the list then holds only the receiver.
            users = mutableListOf(toUser!!)
        } else if (!users.isNullOrEmpty() && toUser == null) {
            // A list without a receiver makes its first user the receiver.
            toUser = users?.get(0)
        }

        // The adapter gets the receiver uid (0 when none) to mark the selection; a tap on another
        // user replaces toUser.
        micUsersAdapter?.setUsers(users, toUser?.uid ?: 0L)
        //设置麦序点击回调
        micUsersAdapter?.setOnUserClick { _, user ->
            toUser = user
        }


        // Receiver-only mode shows the receiver's name and a profile card link. Tapping the card
        // passes the uid (0 when absent) to userCardCallback and closes the dialog.
        if (onlyShowToUser) {
            findViewByIdOrNull<TextView>(R.id.tv_receiver_name)!!.visibility = View.VISIBLE
            findViewByIdOrNull<TextView>(R.id.tv_profile_card)!!.visibility = View.VISIBLE

            findViewByIdOrNull<TextView>(R.id.tv_receiver_name)!!.text = toUser?.nickName ?: ""
            findViewByIdOrNull<TextView>(R.id.tv_profile_card)!!.run {
                setOnClick {
                    userCardCallback?.invoke(toUser?.uid ?: 0)
                    dismiss()
                }
            }

            // The follow button is offered only to a non-male user sending to a receiver with
            // gender 1, and only while the follow status reports false. It observes with the
            // dialog's view lifecycle.
            if (!GenderHelper.isMale()) {
                toUser?.let { userInfo ->
                    if (userInfo.gender == 1) {
                        activity?.let { lifecycleOwner ->
                            ServiceLocator.finder.find(IFollowService::class.java)
                                ?.getFollowStatusData(userInfo.uid, true)?.observe(viewLifecycleOwner,
                                    Observer<Boolean> {
                                        Logger.d("GiftBarDialog", "isFollowed update:$it")
                                        if (!it) {
                                            findViewByIdOrNull<TextView>(R.id.tv_follow)
                                                ?.let { view -> BooleanUtil.show(view) }
                                            findViewByIdOrNull<TextView>(R.id.tv_follow)
                                                ?.setOnClick {
                                                    // Following uses the activity as lifecycle owner and
                                                    // hides the button at once, without waiting for the
                                                    // status LiveData.
                                                    ServiceLocator.finder.find(IFollowService::class.java)
                                                        ?.followUser(lifecycleOwner, userInfo.uid)
                                                    findViewByIdOrNull<TextView>(R.id.tv_follow)
                                                        ?.let { view -> BooleanUtil.hide(view) }
                                                }
                                        }
                                    })
                        }
                    }
                }
            }

            findViewByIdOrNull<View>(R.id.view_mic_mask)!!.visibility = View.GONE
        } else {
            // List mode hides the receiver info and cards and shows the mic mask instead.
            findViewByIdOrNull<TextView>(R.id.tv_receiver_name)!!.visibility = View.GONE
            findViewByIdOrNull<TextView>(R.id.tv_profile_card)!!.visibility = View.GONE
            findViewByIdOrNull<TextView>(R.id.tv_love_card)!!.visibility = View.GONE
            findViewByIdOrNull<View>(R.id.view_mic_mask)!!.visibility = View.VISIBLE
        }
    }

    /**
     * Decides from the account's expand JSON whether the gold page should exist, stores that
     * per-user flag, and rebuilds the pages only when the decision differs from the current pager.
     * It needs a gold scene, a non-empty expand and a GOLD_GIFT_CONFIG entry.
     */
    private fun loadGoldTab(expand: String) {
        if (!checkSupportsGold() || !BooleanUtil.isTrue(expand.isNotEmpty())) return
        AppConfigV2.getValue(AppConfigKey.GOLD_GIFT_CONFIG, GoldGiftConfig::class.java)?.let { config ->
            val isRealNameVerifyInLocal = shared.getBoolean("is_real_name_verify_${AccountManager.uid()}", false)
            val isRealNameVerifyInServer = ServiceLocator.finder.find(IUserService::class.java)?.selfRealNameVerifyStatus() ?: false
            // A verification reported by the server is copied into the local flag, so later checks
            // pass on the local value alone.
            if (isRealNameVerifyInServer && !isRealNameVerifyInLocal) {
                shared.putBoolean("is_real_name_verify_${AccountManager.uid()}", true)
            }
            Logger.d("GiftBarDialog", "config:${config.totalIncomeFloor} ${checkGoldTab()}")
            // A missing totalIncome counts as 0.
            val totalIncome = JSONObject(expand).optDouble("totalIncome", 0.0).toFloat()
            Logger.d("GiftBarDialog", "totalIncome:$totalIncome $goldTabIndex $isRealNameVerifyInServer $isRealNameVerifyInLocal")
            // The page is shown when the user is verified locally or on the server, totalIncome
            // reaches the floor, and the floor is not -1. Example: floor 100, totalIncome 150,
            // verified: the flag becomes true, and if goldTabIndex is -1 the pages are rebuilt
            // with gold at position 0.
            if ((isRealNameVerifyInLocal || isRealNameVerifyInServer) && totalIncome >= config.totalIncomeFloor && config.totalIncomeFloor != -1F) {
                shared.putBoolean("show_gold_tab_${AccountManager.uid()}", true)
                if (!checkGoldTab()) {
                    initViewPager()
                    // With no targetTab the normal page is chosen after the rebuild.
                    if (targetTab == null) {
                        targetTab = GiftDialogTab.GIFT_DIALOG_TAB_NORMAL
                        selectTargetTab()
                    }
                }
            } else {
                // When the rule fails the flag is cleared, and an existing gold page is removed by
                // rebuilding the pages.
                shared.putBoolean("show_gold_tab_${AccountManager.uid()}", false)
                if (checkGoldTab()) {
                    initViewPager()
                }
            }
        }
    }

    /**
     * Rebuilds every page. It removes the existing child fragments at once, clears the list and
     * adapter, then adds pages in the order the companion getters assume and installs a new
     * adapter and page listener. It returns immediately when the dialog is not attached.
     */
    fun initViewPager() {
        if (!isAdded) return
        Logger.d("GiftBarDialog", "initViewPager ${fragments.size}")
        // Each removal is committed with commitNowAllowingStateLoss, so it completes before new
        // fragments are added and does not throw after state is saved. Errors passed to the second
        // lambda are logged.
        ThreadUtil.run({
            val childFragmentManager = this.childFragmentManager
            val frags = childFragmentManager.fragments

            for (f in frags) {
                Logger.d("GiftBarDialog", "remove $f")
                childFragmentManager.beginTransaction().run {
                    remove(f)
                    commitNowAllowingStateLoss()
                }
            }
        }, { e: Throwable ->
            Logger.e("GiftBarDialog", "initViewPager remove fragments fail", e)
        })
        fragments.clear()
        // Notifying before detaching lets the old adapter see the emptied list.
        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.adapter?.notifyDataSetChanged()
        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.adapter = null
        val giftNormalFragment = GiftNormalFragment()
        val bundle = Bundle()
        // The normal and guard pages share one bundle. In guard scenes it carries
        // key_filter_guard_gift=true and the guard label is shown; otherwise the label is hidden.
        if (isGuardScene()) {
            bundle.putBoolean("key_filter_guard_gift", true)

            findViewByIdOrNull<TextView>(R.id.tv_guard)?.let {
                BooleanUtil.show(it)
            }
        } else {
            findViewByIdOrNull<TextView>(R.id.tv_guard)?.let {
                BooleanUtil.hide(it)
            }
        }
        giftNormalFragment.arguments = bundle
        // Kept in step with the pages added below, so getBaggageIndex counts the guard page only
        // when it exists.
        hasGuardTab = isGuardScene()
        // The gold page is added first only in a gold scene with the show flag stored by
        // loadGoldTab set. Otherwise goldTabIndex is -1 and the gold label is hidden.
        if (checkSupportsGold()) {
            val showGoldTab = shared.getBoolean("show_gold_tab_${AccountManager.uid()}", false)
            Logger.d("GiftBarDialog", "showGoldTab:$showGoldTab")
            if (showGoldTab) {
                goldTabIndex = 0
                findViewByIdOrNull<TextView>(R.id.tv_gold)?.let {
                    BooleanUtil.show(it)
                }
                fragments.add(GiftGoldFragment())
            } else {
                goldTabIndex = -1
                findViewByIdOrNull<TextView>(R.id.tv_gold)?.let {
                    BooleanUtil.hide(it)
                }
            }
        } else {
            goldTabIndex = -1
            findViewByIdOrNull<TextView>(R.id.tv_gold)?.let {
                BooleanUtil.hide(it)
            }
        }
        fragments.add(giftNormalFragment)

        if (isGuardScene()) {
            val giftGuardFragment = GiftGuardFragment()
            giftGuardFragment.arguments = bundle
            fragments.add(giftGuardFragment)
        }

        fragments.add(GiftBaggageFragment())
        // Keeps every page alive, so switching pages does not recreate fragments and each page
        // keeps its selected gift.
        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.offscreenPageLimit = fragments.size

        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.adapter =
            GiftPagerAdapter(
                fragments,
                childFragmentManager
            )
        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // On a page change, the page's own selected gift becomes the dialog's selection and
            // its description float is refreshed. The tab labels and balance row then follow the
            // new page.
            override fun onPageSelected(position: Int) {
                Logger.d("GiftBarDialog", "onPageSelected $position")
                val f = fragments[position]
                // selectGift, updateTabAlpha and updateBalanceText below read currentTab, so it is
                // assigned before they run.
                currentTab = position
                selectGift(f.selectedGift())
                showGiftDescFloat(f.selectedGift())
                //根据位置设置 选中的标题的 alpha 值
                updateTabAlpha()
                updateBalanceText()
            }
        })
        // Applies label highlighting for the current currentTab, since the listener fires only on
        // later page changes.
        updateTabAlpha()
        Logger.d("GiftBarDialog", "initViewPager end ${fragments.size}")
    }

    /**
     * Opens the count list above the count button. The adapter and popup are created once. Each
     * open picks the chest or normal count set from the selected gift, and sets the arrow rotation
     * to 0; onPopupDismissed turns it back to 180.
     */
    fun showCountWindow(view: View) {
        if (giftCountAdapter == null) {
            giftCountAdapter = activity?.let { GiftCountAdapter(it) }
        }
        if (popupWindow == null) {
            listView =
                LayoutInflater.from(context)
                    ?.inflate(R.layout.layout_choose_gift_count, null) as ListView
            listView?.adapter = giftCountAdapter
            listView?.setOnItemClickListener { _, _, position, _ ->
                // 点击了哪一项
                onCountItemClick(position)
            }
            popupWindow = PopupWindow(activity)
            popupWindow?.contentView = listView
            popupWindow?.setBackgroundDrawable(BitmapDrawable())
            popupWindow?.isOutsideTouchable = true
            popupWindow?.isFocusable = true
            popupWindow?.width = DimensUtils.dp2px(120F)
            popupWindow?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow?.setOnDismissListener {
                onPopupDismissed()
            }
        }
        val currentGift = viewModel?.selectedGift()
        val isChest = viewModel != null && currentGift != null && currentGift.type == 15
        if (isChest) {
            giftCountAdapter?.showChest()
        } else {
            giftCountAdapter?.showNormal()
        }
        // Nothing is shown when the button's screen position cannot be read.
        val rect = getViewRect(view) ?: return
        // With BOTTOM gravity the y value is a distance from the bottom of the window. For a 36 px
        // button with 9dp equal to 27 px, y is 48 + 27 = 75 px; x follows the button's left edge.
        popupWindow?.showAtLocation(
            view,
            Gravity.BOTTOM or Gravity.LEFT,
            rect.left,
            view.height * 4 / 3 + DimensUtils.dp2px(9F)
        )
        findViewByIdOrNull<ImageView>(R.id.iv_count_arrow)?.rotation = 0F
    }

    private fun dismissPopup() {
        if (popupWindow?.isShowing == true)
            popupWindow?.dismiss()
    }

    /**
     * Returns the view's screen bounds, or null for a null view or when getLocationOnScreen throws
     * NullPointerException.
     */
    private fun getViewRect(v: View?): Rect? {
        var rect: Rect? = null
        val loc = IntArray(2)
        if (v == null) {
            return null
        }
        try {
            v.getLocationOnScreen(loc)
        } catch (e: NullPointerException) {
            return rect
        }
        rect = Rect()
        rect.left = loc[0]
        rect.top = loc[1]
        rect.right = rect.left + v.width
        rect.bottom = rect.top + v.height
        return rect
    }

    private fun onPopupDismissed() {
        findViewByIdOrNull<ImageView>(R.id.iv_count_arrow)?.rotation = 180F

    }

    private fun onCountClick(view: View) {
        showCountWindow(view)

    }

    /**
     * Dims all labels to 0.7, shows the current page's label at full alpha, and sets the
     * send-all-package and invite buttons for that page. Checks run gold, normal, baggage, guard:
     * without a guard page the guard getter equals the baggage index, so the baggage branch wins;
     * with goldTabIndex -1 the gold branch never matches.
     */
    private fun updateTabAlpha() {
        findViewByIdOrNull<TextView>(R.id.tv_gold)?.alpha = 0.7f
        findViewByIdOrNull<TextView>(R.id.tv_gift)?.alpha = 0.7f
        findViewByIdOrNull<TextView>(R.id.tv_baggage)?.alpha = 0.7f
        findViewByIdOrNull<TextView>(R.id.tv_guard)?.alpha = 0.7f
        //设置现在的pos
        if (currentTab == goldTabIndex) {
            findViewByIdOrNull<TextView>(R.id.tv_gold)?.alpha = 1f
            findViewByIdOrNull<TextView>(R.id.tv_send_all_package)!!.visibility = View.GONE
            setInviteVisibility(View.GONE)
        } else if (currentTab == getNormalIndex()) {
            findViewByIdOrNull<TextView>(R.id.tv_gift)?.alpha = 1f
            findViewByIdOrNull<TextView>(R.id.tv_send_all_package)!!.visibility = View.GONE
            setInviteVisibility(View.VISIBLE)
        } else if (currentTab == getBaggageIndex()) {
            findViewByIdOrNull<TextView>(R.id.tv_baggage)?.alpha = 1f
            // Send-all-package needs the setup flag and a non-empty package list.
            if (showSendAllPackage) {
                if (BooleanUtil.isTrue(viewModel?.packageGifts()?.value?.packageGiftList?.isNotEmpty())) {
                    findViewByIdOrNull<TextView>(R.id.tv_send_all_package)!!.visibility = View.VISIBLE
                } else {
                    findViewByIdOrNull<TextView>(R.id.tv_send_all_package)!!.visibility = View.GONE
                }
            } else {
                findViewByIdOrNull<TextView>(R.id.tv_send_all_package)!!.visibility = View.GONE
            }
            setInviteVisibility(View.GONE)
        } else if (currentTab == getGuardIndex()) {
            findViewByIdOrNull<TextView>(R.id.tv_guard)?.alpha = 1f
            findViewByIdOrNull<TextView>(R.id.tv_send_all_package)!!.visibility = View.GONE
            setInviteVisibility(View.VISIBLE)
        }
    }

    /**
     * A free gift outside the baggage page locks the count to 1. While FreeGiftUtil reports a
     * countdown, sending is disabled and a timer is started whose finish re-enables it. Any other
     * gift unlocks both buttons. Nothing changes when no gift is selected.
     */
    private fun updateSendButtons(){
        viewModel?.selectedGift()?.let {
            if (currentTab != getBaggageIndex() && FreeGiftUtil.isFree(it)){
                setSendCountEnabled(false)
                if (FreeGiftUtil.hasCountdown()){
                    setSendEnabled(false)
                    FreeGiftUtil.startTimer(timeLeftCallback)
                } else
                    setSendEnabled(true)
            } else {
                setSendCountEnabled(true)
                setSendEnabled(true)
            }

        }
    }
    /**
     * Countdown listener: ticks are ignored, and only the finish re-enables the send button.
     */
    private val timeLeftCallback = object : FreeGiftUtil.TimeLeftCallback {
        override fun onTick(timeLeft: String) {
        }

        override fun onFinish() {
            setSendEnabled(true)
        }

    }

    /**
     * Toggles the send button and its text colour, using the same two colours as the count button.
     */
    private fun setSendEnabled(enable: Boolean) {
        if (enable) {
            findViewByIdOrNull<TextView>(R.id.tv_send)?.isEnabled = true
            findViewByIdOrNull<TextView>(R.id.tv_send)?.setTextColor(
                ContextCompat.getColor(
                    AppContextHolder.getAppContext(),
                    R.color.text_8_ffffff
                )
            )
        } else {
            findViewByIdOrNull<TextView>(R.id.tv_send)?.isEnabled = false
            findViewByIdOrNull<TextView>(R.id.tv_send)?.setTextColor(
                ContextCompat.getColor(
                    AppContextHolder.getAppContext(),
                    R.color.text_44_80ffffff
                )
            )
        }
    }

    /**
     * Opens the receiver picker 30 px below the selector. Picking a user styles the selector,
     * fills in the avatar, name and gender badge, and sets toUser from
     * IMediaCenter.convertUserInfo; toUser becomes null when that service is missing.
     */
    private fun showSelectUsersWindow() {
        val window = UserSelectWindow(
            requireContext(),
            revenueCallback,
            { position, item ->
                // 点击了哪一项
                Logger.d(
                    "GiftBarDialog",
                    "initSelectUserView() position: $position, user: ${item.uid}"
                )
                findViewByIdOrNull<TextView>(R.id.tv_select_user)?.background =
                    DrawableUtil.getDrawable(R.drawable.bg_gift_selected_user)
                findViewByIdOrNull<TextView>(R.id.tv_select_user)?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ico_gift_user_selected_arrow,
                    0
                )
                findViewByIdOrNull<TextView>(R.id.tv_select_user)?.text = ""
                findViewByIdOrNull<View>(R.id.ll_select_user)?.run {
                    visibility = View.VISIBLE
                    glideUtils.loadCircle(
                        findViewById<CircleImageView>(R.id.av_avatar),
                        item.avatarUrl
                    )
                    findViewById<TextView>(R.id.tv_name).text =
                        item.nickName
                    findViewById<TextView>(R.id.tv_name).setTextColor(
                        Color.WHITE
                    )
                }
                setSelectedGenderView(item.gender)
                toUser = ServiceLocator.finder.find(IMediaCenter::class.java)?.convertUserInfo(item)
            })
        window.showAsDropDown(
            findViewByIdOrNull<TextView>(R.id.tv_select_user)!!,
            0,
            30,
            Gravity.BOTTOM
        )
        // 加入缓存用户
        observeCacheUsers(window)
    }

    /**
     * Passes cached channel users to the window on each update, ignoring updates after the window
     * has closed; the observation is tied to this dialog.
     */
    private fun observeCacheUsers(window: UserSelectWindow) {
        revenueCallback?.observerCacheChannelUsers(this) {
            if (!window.isShowing) {
                Logger.i("GiftBarDialog", "observerCacheChannelUsers() not showing")
                return@observerCacheChannelUsers
            }
            window.initData(it)

        }
    }

    /**
     * Closes the popup first. The chosen item is cast to Int, shown, stored in the view model and
     * reflected in the intimacy text.
     */
    private fun onCountItemClick(position: Int) {
        dismissPopup()
        val count = giftCountAdapter?.getItem(position) as Int
        findViewByIdOrNull<TextView>(R.id.tv_send_count)?.text = count.toString()
        viewModel?.setCount(count)
        updateIntimacy()
        Logger.d("GiftBarDialog", "gift sum choose count: $count")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSendClick(view: View) {
        if (findViewByIdOrNull<TextView>(R.id.tv_send_all_mic)!!
                .isSelected && toUser == null && !users.isNullOrEmpty()
        ) {
            toUser = users?.get(0)
        }
        if (toUser == null) {
            ToastUtil.showToast(R.string.send_gift_no_user)
            return
        }
        if (viewModel?.selectedGift() == null) {
            Logger.d("GiftBarDialog", "currentSelectedGift is null")
            return
        }
        // Sending a free gift resets FreeGiftUtil whenever currentTab is not the baggage page.
        if (currentTab != getBaggageIndex() && FreeGiftUtil.isFree(viewModel?.selectedGift())) {
            FreeGiftUtil.reset()
        }
        if (findViewByIdOrNull<TextView>(R.id.tv_send_all_mic)!!.isSelected) {
            if (currentTab == getBaggageIndex()) {
                ToastUtil.showToast(R.string.gift_send_all_mic_unable_package)
                return
            }
            if (viewModel?.selectedGift()?.type == 15) {
                val config =
                    AppConfigV2.getIntValue(AppConfigKey.CAN_ALL_MIC_SEND_SUPRISE_GIFT)
                //0 禁止 1：允许  其他参数默认允许
                if (config == 0) {
                    ToastUtil.showToast(R.string.gift_send_all_mic_unable_chest)
                    return
                }
            }

        }
        // Branches are tried in order. goldTabIndex -1 never matches, and without a guard page the
        // baggage branch comes before the equal guard index, so baggage is reported.
        val tab = when (currentTab) {
            goldTabIndex -> {
                GiftDialogTab.GIFT_DIALOG_TAB_GOLD
            }
            getNormalIndex() -> {
                GiftDialogTab.GIFT_DIALOG_TAB_NORMAL
            }
            getBaggageIndex() -> {
                GiftDialogTab.GIFT_DIALOG_TAB_BAGGAGE
            }
            getGuardIndex() -> {
                GiftDialogTab.GIFT_DIALOG_TAB_GUARD
            }
            else -> {
                GiftDialogTab.GIFT_DIALOG_TAB_NORMAL
            }
        }
        // The fourth argument is true unless the pager shows the baggage page; the gift and count
        // are read from the view model.
        clickSendCallback?.invoke(
            toUser,
            viewModel?.selectedGift()!!,
            viewModel!!.count(),
            findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.currentItem != getBaggageIndex(),
            findViewByIdOrNull<TextView>(R.id.tv_send_all_mic)!!.isSelected,
            scene, tab
        )
        dismissAllowingStateLoss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onDescriptionClick(view: View) {
        if (findViewByIdOrNull<TextView>(R.id.tv_gift_description)?.alpha == 0f) {
            dismissAllowingStateLoss()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onGoldTabClick(view: View) {

        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.currentItem = goldTabIndex
        ServiceLocator.finder.find(IHiido::class.java)?.sendEvent(
            "20701",
            "0016",
            "5",
            getGiftType()
        )

    }

    @Suppress("UNUSED_PARAMETER")
    private fun onNormalTabClick(view: View) {

        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.currentItem = getNormalIndex()
        ServiceLocator.finder.find(IHiido::class.java)?.sendEvent(
            "20701",
            "0016",
            "1",
            getGiftType()
        )
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onBaggageTabClick(view: View) {
        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.currentItem = getBaggageIndex()
        ServiceLocator.finder.find(IHiido::class.java)?.sendEvent(
            "20701",
            "0016",
            "3",
            getGiftType()
        )
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onGuardTabClick(view: View) {
        findViewByIdOrNull<RtlViewPager>(R.id.vp_gift_pop)!!.currentItem = getGuardIndex()
        ServiceLocator.finder.find(IHiido::class.java)?.sendEvent(
            "20701",
            "0016",
            "4",
            getGiftType()
        )
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onDiamondClick(view: View) {
        ServiceLocator.finder.find(IPayUIService::class.java)?.showRecharge(activity)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSendAllMicClick(view: View) {
        val isSelect = findViewByIdOrNull<TextView>(R.id.tv_send_all_mic)!!
        if (isSelect.isSelected) {
            isSelect.isSelected = false
        } else {
            isSelect.isSelected = true
        }
        micUsersAdapter?.setSendAll(findViewByIdOrNull<TextView>(R.id.tv_send_all_mic)!!.isSelected)
        micUsersAdapter?.notifyDataSetChanged()
        ServiceLocator.finder.find(IGiftUIService::class.java)
            ?.setIsSelectSendAllMic(findViewByIdOrNull<TextView>(R.id.tv_send_all_mic)!!.isSelected)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onGiftInviteClick(view: View) {
        if (viewModel?.selectedGift() != null && toUser != null) {
            val giftInfo = SpfImcustom.GiftInfo().apply {
                giftNum = viewModel!!.count()
                price = viewModel!!.selectedGift()!!.currencyAmount.toInt()
                giftId = viewModel!!.selectedGift()!!.propsId
                iconUrl = viewModel!!.selectedGift()!!.staticIcon
            }
            ServiceLocator.finder.find(IIMChatService::class.java)
                ?.sendGiftInvite(toUser!!.uid, giftInfo)
        }
        ServiceLocator.finder.find(IHiido::class.java)
            ?.sendEvent("52005","0001")
        dismissAllowingStateLoss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSendAllPackageClick(view: View) {
        if (toUser == null) {
            ToastUtil.showToast(R.string.send_gift_no_user)
            return
        }
        if (findViewByIdOrNull<TextView>(R.id.tv_send_all_mic)!!.isSelected) {
            ToastUtil.showToast(R.string.gift_send_all_package_unable)
            return
        }
        val tab = when (currentTab) {
            goldTabIndex -> {
                GiftDialogTab.GIFT_DIALOG_TAB_GOLD
            }
            getNormalIndex() -> {
                GiftDialogTab.GIFT_DIALOG_TAB_NORMAL
            }
            getBaggageIndex() -> {
                GiftDialogTab.GIFT_DIALOG_TAB_BAGGAGE
            }
            getGuardIndex() -> {
                GiftDialogTab.GIFT_DIALOG_TAB_GUARD
            }
            else -> {
                GiftDialogTab.GIFT_DIALOG_TAB_NORMAL
            }
        }

        viewModel?.packageGifts()?.value?.packageGiftList?.let { list ->
            val count = list.sumBy { it.count }
            // Totals for the confirmation text: items 3 × 10 and 2 × 50 give count 5 and amount
            // 130.
            val amount = list.sumOf { it.currencyAmount * it.count }
            CommonDialog.Builder()
                .content(getString(R.string.gift_send_all_tips, count, amount))
                .confirmText(getString(R.string.confirm))
                .cancelText(getString(R.string.cancel))
                .confirmListener(
                    object : CommonDialog.Builder.OnConfirmListener {
                        override fun onConfirm() {
                            // The callback gets a copy of the list, and then the dialog closes.
                            clickPackageSendAllCallback?.invoke(
                                toUser!!,
                                list.toList(), tab
                            )
                            dismissAllowingStateLoss()
                        }
                    })
                .build()
                .show(context)
        }
    }

    /**
     * Maps the channel id to the gift type value reported by the tab click events; any other
     * channel gives an empty string.
     */
    fun getGiftType(): String {
        return when (giftChannelId) {
            2055 -> {
                "1"
            }
            2058 -> {
                "2"
            }
            2059 -> {
                "3"
            }
            else -> ""
        }
    }

    /**
     * Handles a choice posted by a page, ignoring null and any position other than currentTab. A
     * non-click choice takes the count stored in GiftResultStore unless it is -1. A chest click
     * takes that count capped at 10, so 66 becomes 10 and 5 stays 5. Other clicks, or a chest
     * click with no positive stored count, keep the current count.
     */
    private fun onEvent(info: GiftChooseInfo?) {
        if (info != null && info.position == currentTab) {
            selectGift(info.giftInfo)
            val count = GiftResultStore.instance().count
            if (!info.isClick && count != -1) {
                findViewByIdOrNull<TextView>(R.id.tv_send_count)!!.text = count.toString()
                viewModel?.setCount(count)
            } else if (info.isClick && info.giftInfo.type==15 && count>0) {
                // 当点击宝箱 且大于0的时候需要判断是否是需要特殊处理
                val s = Math.min(10, count)
                findViewByIdOrNull<TextView>(R.id.tv_send_count)!!.text = s.toString()
                viewModel?.setCount(s)
            }
            showGiftDescFloat(info.giftInfo)
        }
    }

    /**
     * Updates the floating description with the receiver uid (0 when none), the gift and the
     * guard-scene flag.
     */
    private fun showGiftDescFloat(item: GiftInfo?) {
        findViewByIdOrNull<GiftDescriptionFloatView>(R.id.desc_float_view)!!.updateData(
            toUser?.uid ?: 0,
            item,
            isGuardScene()
        )
    }

    /**
     * Stores the gift in the view model first, since updateSendButtons and updateIntimacy read it
     * back. The description is hidden for a null gift, an empty or missing text, the text "null",
     * or a type listed by noDescriptionGiftTypes. Otherwise it is shown and the bar background is
     * switched.
     */
    fun selectGift(item: GiftInfo?) {
        viewModel?.setSelectedGift(item)
        updateSendButtons()
        Logger.d("GiftBarDialog", "onGiftSelected:${item?.propsId} ${item?.name ?: "null"}")
        if (item == null || item.description.isNullOrEmpty() || "null" == item.description || RevenueConfigServiceImpl.instance.noDescriptionGiftTypes().contains(item.type)) {
            findViewByIdOrNull<TextView>(R.id.tv_gift_description)?.alpha = 0.0f
            findViewByIdOrNull<LinearLayout>(R.id.ll_gift_bar)?.setBackgroundResource(R.drawable.bg_giftcomponent)
        } else {
            val desc = item.description ?: ""
            val linkDesc = item.desc?.optString("linkDesc") ?: ""
            val link = item.desc?.optString("link") ?: ""
            val desId = R.id.tv_gift_description
            findViewByIdOrNull<TextView>(desId)?.visibility = View.VISIBLE
            // When linkDesc occurs in the text, its first occurrence becomes a clickable span that
            // opens link and closes the dialog. Example: text "Tap here now" with linkDesc "here"
            // gives index 4 and lastIndex 8, so the text is split into "Tap ", the link "here" and
            // " now".
            if (!FP.isEmpty(desc) && !FP.isEmpty(linkDesc) && desc.contains(linkDesc)) {
                val index = desc.indexOf(linkDesc)
                val lastIndex = index + linkDesc.length
                val spannable = SpannableUtil.newInstance()
                    .append(desc.substring(0, index))
                    .append(linkDesc, object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            GiftRecordOpener.open(link)
                            dismissAllowingStateLoss()
                        }
                    })
                    .append(desc.substring(lastIndex))
                .build()
                // A transparent highlight colour hides the highlight behind the span when it is
                // pressed.
                findViewByIdOrNull<TextView>(desId)?.highlightColor = Color.TRANSPARENT
                findViewByIdOrNull<TextView>(desId)?.text = spannable
                findViewByIdOrNull<TextView>(desId)?.let { BooleanUtil.showView(it) }
            } else {
                findViewByIdOrNull<TextView>(desId)?.text = desc
            }

            findViewByIdOrNull<TextView>(R.id.tv_gift_description)?.alpha = 1.0f

            findViewByIdOrNull<LinearLayout>(R.id.ll_gift_bar)?.run {
                setBackgroundResource(R.drawable.bg_giftcomponent_no_cornor)
            }
        }
        // The click listener is set on every selection, even while the description is hidden, so
        // onDescriptionClick can close the dialog.
        findViewByIdOrNull<TextView>(R.id.tv_gift_description)?.setOnClickListener {
            onDescriptionClick(it)
        }

        findViewByIdOrNull<TextView>(R.id.tv_gift_description)!!.isLongClickable = false
        // Runs last, so it uses the gift and count just stored.
        updateIntimacy()
    }

    /**
     * A request to hide is applied directly. A request to show becomes GONE in the room scene or
     * when the INTIMACY config sets giftInviteOpen to false. Male users also need
     * maleGiftInviteOpen set to true; all other users see the button. With no config, a male user
     * gets GONE and others see it.
     */
    fun setInviteVisibility(visible: Int) {
        if (visible != View.VISIBLE) {
            findViewByIdOrNull<TextView>(R.id.tv_gift_invite)!!.visibility = visible
        } else {
            findViewByIdOrNull<TextView>(R.id.tv_gift_invite)!!.run {
                if (AppConfigV2.getValue(AppConfigKey.INTIMACY, IntimateConfig::class.java)?.giftInviteOpen == false || scene == GiftDialogScene.GIFT_DIALOG_SCENE_ROOM) {
                    visibility = View.GONE
                } else {
                    if (GenderHelper.isMale()) {
                        if (AppConfigV2.getValue(
                                AppConfigKey.INTIMACY,
                                IntimateConfig::class.java
                            )?.maleGiftInviteOpen == true
                        ) {
                            visibility = View.VISIBLE
                        } else {
                            visibility = View.GONE
                        }
                    } else {
                        visibility = View.VISIBLE
                    }

                }
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates layout_gift_bar; every findViewByIdOrNull lookup searches inside it.
        return inflater.inflate(R.layout.layout_gift_bar, container, false)
    }

    @MessageBinding
    fun onEvent(event: CloseGiftDialogEvent) {
        dismissAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * True in the IM and 1V1 scenes; recomputed from scene on every call and cached in the field
     * of the same name.
     */
    fun isGuardScene(): Boolean {
        isGuardScene = guardScenes.contains(scene)
        return isGuardScene
    }

    /**
     * True while the pager holds a gold page, judged by goldTabIndex.
     */
    private fun checkGoldTab(): Boolean {
        goldFlag = goldTabIndex != -1
        return goldFlag
    }

    /**
     * True when scene is in goldScenes.
     */
    private fun checkSupportsGold(): Boolean {
        supportsGoldFlag = goldScenes.contains(scene)
        return supportsGoldFlag
    }

    override fun getDialogTag(): String {
        return "GiftBarDialog"
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findViewByIdOrNull(id: Int): T? {
        var found = cachedViews[id]
        if (found == null) {
            found = view?.findViewById<View>(id) ?: return null
            cachedViews[id] = found
        }
        return found as T
    }
}
