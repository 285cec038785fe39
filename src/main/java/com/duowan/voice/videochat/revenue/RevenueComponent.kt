/*
 * Hosts the revenue overlay for a 1v1 voice or video call. initViews builds a RevenueView,
 * attaches the gift service's stream-light, SVGA and combo views to it, and wires the charge and
 * gift entry points. Observers on link status, elapsed live time, intimacy, balance and cost-type
 * data decide when to show gift guides, face-mask guides, balance tips and charge prompts.
 * revenueView and animatorSet are created here and released in onDestroyView. The two guide times
 * are read from config in initViews before the elapsed-time observer passes them to
 * checkAutoDropTime. Gift sends go through sendGift into IGiftUIService, and their outcomes are
 * reported through IHiido.
 */
package com.duowan.voice.videochat.revenue

import account.AccountManager
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.duowan.voice.chat.base.AVChatBaseFragment
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.event.FaceMaskDropDownEvent
import com.duowan.voice.videochat.link.ILinkDS
import com.duowan.voice.videochat.revenue.view.FaceMaskBalanceTipView
import com.duowan.voice.videochat.revenue.view.RevenueView
import com.girgir.proto.nano.GirgirLiveplay
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.intOrZero
import com.dorvarex.girgir.framework.util.isTrue
import com.dorvarex.girgir.framework.util.longOrZero
import com.dorvarex.girgir.framework.util.orFalse
import com.dorvarex.girgir.framework.widget.ViewClickUtil
import com.dorvarex.girgir.framework.widget.dialog.LoadingDialogV2Utils
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.revenue.api.charge.IPaySource
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogTab
import com.dorvarex.girgir.teenager.api.ITeenagerService
import com.lorranex.turnover.gift.bean.GiftInfo
import com.lorranex.turnover.pay.base.IPayCallback
import com.lorranex.turnover.pay.base.bean.PayCallBackBean
import com.lorranex.turnover.pay.base.bean.PurchaseStatus
import consume.ConsumeAndUseResponse
import cost.CostTypeData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import log.Logger
import service.ServiceLocator
import tv.athena.core.sly.Sly

/**
 * Reads its data through viewModel.getRevenueSource() and getDataSource(...). Either may return
 * null, and then the dependent step is skipped through safe calls without any message to the user.
 */
class RevenueComponent : AVChatBaseFragment<RevenueViewModel>() {

    /**
     * Created and attached in initViews. Every later lookup goes through findViewById on it, so
     * after onDestroyView clears it those lookups do nothing.
     */
    private var revenueView: RevenueView? = null
    /**
     * Infinite pulse animation on the face-mask guide icon. performClickAnimation replaces it, and
     * clearClickAnimation and onDestroyView cancel it.
     */
    private var animatorSet:AnimatorSet? = null
    /**
     * Both flags are set from the business type in initViews. checkAutoDropTime checks the
     * quick-match flag first and returns, so if both are true only quickVideoTime is used.
     */
    private var isQuickVideoMatch = false
    private var isNormal1v1Video = false
    /**
     * Resolved on first read without synchronization. It is read only inside the main-thread
     * live-time observer. It is null when the user service or user info is missing.
     */
    private val myGenderLazy = lazy(LazyThreadSafetyMode.NONE) {
        ServiceLocator.getService(IUserService::class.java)?.currentUserInfo?.gender
    }

    private val myGender: Int? by myGenderLazy
    private val isQuickVideoMatchMode: Boolean
        get() = isQuickVideoMatch
    /**
     * Elapsed seconds at which a send-gift guide is requested, in quick-match and normal video.
     * The defaults are 300 and 60, and VIDEO_GIFT_GUIDE_CONFIG may override them. A value of 0 or
     * below disables the request.
     */
    private var quickVideoTime = 300
    private var normalVideoTime = 60
    override val viewModel by viewModels<RevenueViewModel>()

    /**
     * The animator repeats forever, so it is cancelled before the references are dropped.
     * Otherwise it would keep driving the detached icon.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        animatorSet?.cancel()
        animatorSet = null
        revenueView = null
    }


    /**
     * Does nothing unless a balance-not-enough unicast is present. Its timeLeft is passed as
     * countDownTime in bizExt, for example "45" for 45 seconds. The pay source is VIDEOINCALL for
     * video sessions and AUDIOINCALL otherwise.
     */
    private fun showChargeDialog() {
        val costPlay = viewModel.getRevenueSource()?.getBalanceNotEnoughUnicast() ?: return
        val isVideoCall = viewModel.getRevenueSource()?.isVideoChat().isTrue()
        ServiceLocator.getService(IPayUIService::class.java)?.let { it ->
            val ext = HashMap<String, String>()
            ext["countDownTime"] = costPlay.timeLeft.toString()
            ext["money_not_enough"] = "1"
            it.openChargePage(
                activity,
                object : IPayCallback<String> {
                    override fun onPayStart() {

                    }

                    override fun onPayStatus(status: PurchaseStatus, bean: PayCallBackBean?) {
                        Logger.warn(logTag, "onPayStatus: status=$status")

                    }

                    // Success and failure only show a toast. The balance-not-enough flag was
                    // already reset by the observer that opened this page.
                    override fun onSuccess(data: String?, bean: PayCallBackBean?) {

                        ToastUtil.showToast(DrawableUtil.getString(R.string.revenue_charge_ok))
                    }

                    override fun onFail(code: Int, failReason: String?, bean: PayCallBackBean?) {
                        Logger.warn(logTag, "onFail: code=$code, failReason=$failReason")

                        ToastUtil.showToast(DrawableUtil.getString(R.string.revenue_charge_fail))
                    }
                },
                bizExt = ext,
                source = if (isVideoCall) IPaySource.VIDEOINCALL else IPaySource.AUDIOINCALL
            )
        }
    }
    
    /**
     * Sends one face-mask unlock gift to the target user. The GiftInfo is resolved on the revenue
     * source's scope, then the send runs on Main. On success the mask gift data is cleared and the
     * drop event fires. Both outcomes report through reportFaceMaskGuideShow, but only while the
     * activity is still alive.
     */
    private fun sendMaskQuickGift() {
        // Captured before launching because the callbacks run later. requireActivity throws if the
        // fragment has no activity at this point.
        val activity = requireActivity()
        val faceMaskGift = viewModel.getRevenueSource()?.getFaceMaskGiftData()?.value as? GirgirLiveplay.MaskedUnlockGift
        if (faceMaskGift == null) {
            Logger.info(logTag, "sendMaskQuickGift faceMaskGift = $faceMaskGift.")
            return
        }
        viewModel.getRevenueSource()?.getScope()?.launch {
            // If the gift cannot be found, the coroutine ends quietly: no loading dialog, no
            // toast, no report.
            val info = ServiceLocator.getService(IGiftUIService::class.java)?.findGift(faceMaskGift.giftId.toInt(), RevenueDataSource.GIFT_SCENE)
            if (info == null) {
                return@launch
            }
            // The loading dialog and the send call run on Main whatever dispatcher the scope uses.
            withContext(Dispatchers.Main) {
                LoadingDialogV2Utils.showLoadingDialog2(activity)
                var ext = HashMap<String, Any>()
                // The same playType extra is attached in sendGift.
                ext["playType"] = 4L
                Logger.info(logTag, "findGift info $info.")
                ServiceLocator.getService(IGiftUIService::class.java)?.run {
                    sendQuickGift(activity, RevenueDataSource.GIFT_SCENE,
                        info, viewModel.getRevenueSource()?.getTargetUserInfo(), 1, viewModel.getRevenueSource()?.getSid(),
                        ext = ext, callback = object: IDataCallback<ConsumeAndUseResponse> {
                            override fun onDataNotAvailable(code: Int, desc: String) {
                                ToastUtil.showToastRes(R.string.send_gift_failed)
                                // If the activity is already finishing or destroyed, the dialog is
                                // not dismissed and nothing is reported. On success the mask data
                                // is also left in place.
                                if (!activity.isDestroyed.isTrue() && !activity.isFinishing.isTrue()) {
                                    LoadingDialogV2Utils.dismissLoadingDialog2(activity)
                                    reportFaceMaskGuideShow(false)
                                }
                            }

                            override fun onDataLoaded(response: ConsumeAndUseResponse?) {
                                ToastUtil.showToastRes(R.string.send_gift_suc)
                                if (!activity.isDestroyed.isTrue() && !activity.isFinishing.isTrue()) {
                                    LoadingDialogV2Utils.dismissLoadingDialog2(activity)
                                    dropDownFaceMask()
                                    reportFaceMaskGuideShow(true)
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * Order matters here. revenueView must exist and be attached before any findViewById on it.
     * The link-status and live-time observers depend on the flags and guide times set further
     * down, which are filled in before any emission reaches the observers.
     */
    override fun initViews() {
        val ctx = requireActivity()

        // If the revenue source is missing, both the anchor flag and the video flag fall back to
        // false.
        revenueView = RevenueView(ctx, null, 0,
            viewModel.getRevenueSource()?.isAnchor() ?: false,
            viewModel.getRevenueSource()?.isVideoChat().isTrue())
        (view as? ViewGroup)?.addView(revenueView)
        // The sid and business type default to 0. The install calls that follow are chained on
        // registerRevenueBroadcast's result, so a null result skips all of them. A missing
        // container becomes id 0, or null for the SVGA view.
        val svgaData = IGiftUIService.SVGAData().apply {
            setSid(viewModel.getRevenueSource()?.getSid().longOrZero())
            setBusinessType(viewModel.getRevenueSource()?.getBusinessType()?.value.intOrZero())
            setFrom(IGiftUIService.SVGAData.From.LIVE)
        }
        //推流 svga礼物
        ServiceLocator.getService(IGiftUIService::class.java)?.registerRevenueBroadcast(
            viewModel.getRevenueSource()?.getSid().longOrZero()
        ) ?.installStreamLightView(ctx, revenueView?.findViewById<FrameLayout>(R.id.fl_revenue_streamlight)?.id ?: 0, 0)
            ?.installSvgaGiftView(ctx, svgaData, revenueView?.findViewById<FrameLayout>(R.id.fl_revenue_svga_gift)?.id, null, null, null)
            ?.installComboView(ctx, viewModel.getRevenueSource()?.getGiftScene() ?: 0, revenueView?.findViewById<FrameLayout>(R.id.fl_revenue_combo)?.id ?: 0, viewModel.getRevenueSource()?.getSid().longOrZero()) {
                // Tapping the combo view reopens the gift panel.
                showGiftPanel()
            }
        revenueView?.findViewById<FrameLayout>(R.id.fl_gift_icon)?.setOnClickListener {
            showGiftPanel()
        }
        // Quick charge from the face-mask balance tip. Success hides the tip and reports with the
        // tip's current style. Failure only reports.
        val tipView = revenueView?.findViewById<FaceMaskBalanceTipView>(R.id.face_mask_balance_tip_view)
        tipView?.setQuickChargeHandler {
            ServiceLocator.getService(IPayUIService::class.java)?.quickCharge(ctx, object: IPayCallback<String> {
                override fun onPayStart() {
                    // Gender defaults to 0 and becomes the first event field. The last field is
                    // the numeric value of the in-call pay source.
                    val gender = ServiceLocator.getService(IUserService::class.java)?.currentUserInfo?.gender ?: 0
                    ServiceLocator.getService(IHiido::class.java)?.sendEvent("$gender", "21801", "0003",
                        if (viewModel.getRevenueSource()?.isVideoChat().isTrue()) "${IPaySource.VIDEOINCALL.value}" else "${IPaySource.AUDIOINCALL.value}")
                }

                override fun onPayStatus(status: PurchaseStatus, bean: PayCallBackBean?) {
                    ServiceLocator.getService(IHiido::class.java)?.sendEvent("21803", "0001",
                        if (viewModel.getRevenueSource()?.isVideoChat().isTrue()) "${IPaySource.VIDEOINCALL.value}" else "${IPaySource.AUDIOINCALL.value}")
                }

                override fun onSuccess(data: String?, bean: PayCallBackBean?) {
                    // With uiShow false the hide branch runs, whatever the other two arguments
                    // are.
                    toggleFaceMaskBalanceTip(false,0,false)

                    // tipView is non-null here because this handler was installed only through
                    // tipView?.
                    reportFaceMaskTipShow(true, tipView.currentStyle)
                }

                override fun onFail(code: Int, failReason: String?, bean: PayCallBackBean?) {
                    reportFaceMaskTipShow(false, tipView.currentStyle)
                }
            })
        }

        // The charge button on the revenue view uses the VIDEOMASKTIP source and passes no bizExt.
        // The result is only shown as a toast.
        revenueView?.setOnChargeClick {
            ServiceLocator.getService(IPayUIService::class.java)?.openChargePage(ctx,
                object : IPayCallback<String> {
                    override fun onPayStart() {

                    }

                    override fun onPayStatus(status: PurchaseStatus, bean: PayCallBackBean?) {
                    }

                    override fun onSuccess(data: String?, bean: PayCallBackBean?) {
                        ToastUtil.showToast(DrawableUtil.getString(R.string.revenue_charge_ok))
                    }

                    override fun onFail(code: Int, failReason: String?, bean: PayCallBackBean?) {
                        ToastUtil.showToast(DrawableUtil.getString(R.string.revenue_charge_fail))
                    }
                }, source = IPaySource.VIDEOMASKTIP)
        }

        // Sends the gift as a combo with dismiss reporting on. The click is reported with mode "1"
        // in quick match and "2" otherwise, plus the gift id.
        revenueView?.setSendGiftCallback { giftId ->
          sendGiftByGiftId(giftId)
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("516004", "0002",
                if (isQuickVideoMatchMode) {"1"} else {"2"}, giftId.toString())
        }

        // Each LIVING emission starts observing face-mask gifts. For video it also pushes the
        // current intimacy marked as living. Every status, including LIVING, is then passed to the
        // view.
        viewModel.getDataSource(ILinkDS::class.java)?.linkStatusLiveData?.observe(this, {
            it?.let {
                if (it == LinkStatus.LIVING) {
                    observeFaceMaskGift()

                    if (viewModel.getRevenueSource()?.isVideoChat().isTrue()) {
                        // A missing or non-Long intimacy value is shown as 0.
                        val intimacy = (viewModel.getDataSource(ILinkDS::class.java)?.userIntimacyData?.value as? Long) ?: 0L
                        revenueView?.updateIntimacy(intimacy, true)
                    }
                }
                revenueView?.updateByLinkStatus(it)
            }
        })
        // Applies the current status straight away, using PRE when none is set, so the view starts
        // in a defined state.
        revenueView?.updateByLinkStatus(
            viewModel.getDataSource(ILinkDS::class.java)?.linkStatusLiveData?.value as? LinkStatus
                ?: LinkStatus.PRE
        )
        // orFalse turns a missing business type into false for both modes.
        isQuickVideoMatch = viewModel.getRevenueSource()?.getBusinessType()?.isNewVQMVideo().orFalse()
        isNormal1v1Video = viewModel.getRevenueSource()?.getBusinessType()?.isNormal1v1Video().orFalse()
        // optInt keeps the current value when a key is absent. For example {"normalVideo":90}
        // gives normalVideoTime 90, while quickVideoTime stays 300.
        AppConfigV2.getJsonConfig(AppConfigKey.VIDEO_GIFT_GUIDE_CONFIG)?.apply {
            normalVideoTime = this.optInt("normalVideo", normalVideoTime)
            quickVideoTime = this.optInt("quickMatchVideo", quickVideoTime)
        }
        Logger.debug(logTag, "initViews normalVideoTime=$normalVideoTime quickVideoTime=$quickVideoTime isQuickVideoMatch=$isQuickVideoMatch isNormal1v1Video=$isNormal1v1Video")
        // it is the elapsed live time in milliseconds. Every check below uses exact equality, so
        // it fires only when an emitted value lands exactly on 30000, on a multiple of 60000, or
        // on the configured guide time.
        viewModel.getRevenueSource()?.getStartLiveTimeData()?.observe(this, { it ->
            //30s展示发送礼物引导
            if (it == 30 * 1000L) {
                revenueView?.showSendGiftGuide()
            }

            // For example it = 120000 gives 120 % 60 == 0, so the SVGA plays. it = 0 is excluded
            // so nothing plays at the start.
            if (it != 0L && it / 1000 % 60 == 0L) {
                //计时器每60 svga
                revenueView?.showGiftSvga()
            }
            checkAutoDropTime(it)
            // A balance tip is considered only while free time remains and the current cost type
            // is 2. It also needs myGender to be 1 and the source must not already be flagged as
            // balance-not-enough.
            val expireTime = viewModel.getRevenueSource()?.getCostTypeChangeData()?.value as? CostTypeData
            if (null != expireTime) {
                Logger.info(logTag, "freeTime: ${expireTime.getFreeTime()} curCostType: ${expireTime.getCurCostType()} expireTime:${expireTime.getExpireTime()}")
                if (expireTime.getFreeTime() > 0) {
                    // For example, an expiry of 95000 at it = 60000 leaves 35000 ms. That passes
                    // 35 seconds, which selects the first-tip style.
                    val remainsOfMillis = expireTime.getExpireTime() - it
                    if (expireTime.getCurCostType() == 2) {
                        if (myGender != null && myGender == 1) {
                            if (!viewModel.getRevenueSource()?.isBalanceNotEnough().isTrue()) {
                                // The third argument is true only when a balance unicast exists.
                                // toggleFaceMaskBalanceTip shows nothing without it.
                                toggleFaceMaskBalanceTip(true,
                                    remainsOfMillis / 1000,
                                    viewModel.getRevenueSource()?.getBalanceNotEnoughUnicast() != null)
                            }
                        }
                    }
                }
            }

            Logger.info(logTag, "startLiveTime $it costTypeChangeData${viewModel.getRevenueSource()?.getCostTypeChangeData()?.value as? CostTypeData}")
        })

        // Intimacy updates are observed only in video sessions. Each one is marked living or not
        // from the link status at that moment.
        if (viewModel.getRevenueSource()?.isVideoChat().isTrue()) {
            viewModel.getDataSource(ILinkDS::class.java)?.userIntimacyData?.observe(this, {
                val isLiving = viewModel.getDataSource(ILinkDS::class.java)?.linkStatusLiveData?.value as? LinkStatus == LinkStatus.LIVING
                revenueView?.updateIntimacy(it, isLiving)
            })
        }

        // Acts only on true. After handling, it writes false back so one signal is handled once.
        // That write re-enters this observer, and the early return ignores it.
        viewModel.getRevenueSource()?.getBalanceNotEnoughTipsData()?.observe(this, Observer {
           Logger.info(logTag, "showBalanceNotEnoughTips observe it:$it ${viewModel.getRevenueSource()?.getBalanceNotEnoughUnicast()}")
            if (!it) {
                Logger.info(logTag, "balance not enough with null data, ignored.")
                return@Observer
            }
           viewModel.getRevenueSource()?.getBalanceNotEnoughUnicast()?.let {
               // If the shortfall is the current user's, the charge page opens. Otherwise only an
               // informational dialog appears.
               if (it.uid == AccountManager.getMyUid()) {
                   showChargeDialog()
               } else {
                    //被人绑定时间上不可续费时，需要弹一个dialog提示还有xx分钟，余额不足
                   val mins = (it.timeLeft / 60 + 1L)
                   val msg = ctx.getString(R.string.video_chat_remind_charge, mins)
                   CommonDialog.Builder().content(msg)
                       .confirmText(DrawableUtil.getString(R.string.ok))
                       .hideCancel(true)
                       .build()
                       .show(ctx)
               }
           }
            viewModel.getRevenueSource()?.getBalanceNotEnoughTipsData()?.setValue(false)
        })

        // Any cost type other than 2 hides the container, the guide and the balance tip.
        viewModel.getDataSource(IRevenueDS::class.java)?.costType?.observe(this, {
            if (it.getCurCostType() != 2) {
                hideFaceMaskTip()
            }
        })

        Logger.info(logTag, "initViews")
    }

    /**
     * Shows only when both uiShow and showBalanceNotEnoughTips are true. Then leftSeconds ≤ 30
     * picks the second-tip style and 31..60 picks the first-tip style. Above 60 the container is
     * shown but the tip style is left unchanged. The hide branch only sets the tip view to GONE,
     * while hideFaceMaskTip also hides the container.
     */
    private fun toggleFaceMaskBalanceTip(uiShow: Boolean, leftSeconds: Long, showBalanceNotEnoughTips: Boolean) {
        Logger.info(logTag, "toggleFaceMaskBalanceTip leftSeconds = $leftSeconds.")
        if (uiShow && showBalanceNotEnoughTips) {
            val container = revenueView?.findViewById<ConstraintLayout>(R.id.face_mask_tip_container)
            container?.visibility = View.VISIBLE
            if (leftSeconds <= 30) {
                revenueView?.findViewById<FaceMaskBalanceTipView>(R.id.face_mask_balance_tip_view)?.performStyle(FaceMaskBalanceTipView.Companion.Style.STYLE_OF_SECOND_TIP)
            } else if (leftSeconds <= 60) {
                revenueView?.findViewById<FaceMaskBalanceTipView>(R.id.face_mask_balance_tip_view)?.performStyle(FaceMaskBalanceTipView.Companion.Style.STYLE_OF_FIRST_TIP)
            }
        } else {
            revenueView?.findViewById<FaceMaskBalanceTipView>(R.id.face_mask_balance_tip_view)?.visibility = View.GONE
        }
    }

    /**
     * Hides the container, then the guide (which stops its animation) and the balance tip.
     */
    private fun hideFaceMaskTip() {
        val container = revenueView?.findViewById<ConstraintLayout>(R.id.face_mask_tip_container)
        container?.visibility = View.GONE
        toggleFaceMaskGuide(false, null)
        toggleFaceMaskBalanceTip(false, 0, false)
    }

    /**
     * Cancels any earlier set before building a new one, so only one pulse runs at a time. Each
     * axis scales 1 → 1.2 → 1 over 800 ms, linearly, reversing forever.
     */
    private fun performClickAnimation() {
        Logger.info(logTag, "performClickAnimation ${revenueView?.findViewById<ImageView>(R.id.face_mask_guide_ani_icon)}.")
        revenueView?.let {
            it.findViewById<ImageView>(R.id.face_mask_guide_ani_icon)?.let { icon ->
                animatorSet?.cancel()
                animatorSet = AnimatorSet()
                val xAnim = ObjectAnimator.ofFloat(icon, "scaleX", 1.0F, 1.2F, 1F).apply {
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                }
                val yAnim = ObjectAnimator.ofFloat(icon, "scaleY", 1.0F, 1.2F, 1F).apply {
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                }
                animatorSet?.duration = 800
                animatorSet?.interpolator = LinearInterpolator()
                animatorSet?.playTogether(xAnim, yAnim)
                animatorSet?.start()
            }
        }
    }

    /**
     * Cancels the pulse but leaves animatorSet set, so a later performClickAnimation cancels it
     * again harmlessly.
     */
    private fun clearClickAnimation() {
        Logger.info(logTag, "clearClickAnimation")
        revenueView?.let {
            it.findViewById<ImageView>(R.id.face_mask_guide_ani_icon)?.let { icon ->
                animatorSet?.cancel()
                icon.clearAnimation()
            }
        }
    }

    /**
     * The last field is "1" when the gift was sent and "2" when sending failed.
     */
    private fun reportFaceMaskGuideShow(isGiftSend: Boolean) = ServiceLocator.getService(IHiido::class.java)?.sendEvent("55003", "0002",
        if (isGiftSend) "1" else "2")

    /**
     * The session id is interpolated as text, so a missing source yields "null". The style field
     * is "1" for the first-tip style and "2" for any other. The last field is "1" for a successful
     * charge and "2" otherwise.
     */
    private fun reportFaceMaskTipShow(uiShow: Boolean, tipShowStyle: FaceMaskBalanceTipView.Companion.Style) = ServiceLocator.getService(IHiido::class.java)?.sendEvent("55003", "0005",
        "${viewModel.getRevenueSource()?.getSessionId()}",
        if (tipShowStyle == FaceMaskBalanceTipView.Companion.Style.STYLE_OF_FIRST_TIP) "1" else "2",
        if (uiShow) "1" else "2")

    /**
     * Setting the gift data to null makes the observer from observeFaceMaskGift hide the guide.
     */
    private fun dropDownFaceMask() {
        viewModel.getRevenueSource()?.getFaceMaskGiftData()?.setValue(null)
        //掉落特效
        Sly.滑.滑(FaceMaskDropDownEvent())
    }

    /**
     * Returns without opening anything when the fragment has no activity. In teenager mode it
     * passes the teenager-mode message to ufdc5_2.ﴯ and returns.
     */
    private fun showGiftPanel() {
        val activity = this.activity ?: return
        if (ServiceLocator.getService(ITeenagerService::class.java)?.isTeenagerMode == true) {
            tv.athena.util.toast.ufdc5_2.ﴯ(R.string.user_mode_teenager_mode_tip)
            return
        }
        // Gifts chosen in the panel go to sendGift with dismiss off, together with the selected
        // tab.
        ServiceLocator.getService(IGiftUIService::class.java)?.let { service ->
            service.showGiftDialog(activity,
                viewModel.getRevenueSource()?.getTargetUserInfo(),
                viewModel.getRevenueSource()?.getGiftScene() ?: 0,
                viewModel.getRevenueSource()?.getSid() ?: 0,
                sendGiftCallback = { _, gift, count, isCombo, _, _, tab ->
                    Logger.info(logTag, "send gift id = ${gift.propsId}, type = ${gift.type}")
                    sendGift(gift, count, isCombo, tab = tab)
                }
            )
        }
    }

    /**
     * Looks up the gift on the revenue scope. An unknown id ends quietly. A found gift is sent
     * once as a combo with dismiss reporting on.
     */
    private fun sendGiftByGiftId(giftId: Long) {
        Logger.info(logTag, "sendGiftByGiftId giftId=$giftId")
        viewModel.getRevenueSource()?.getScope()?.launch {
            val gift = ServiceLocator.getService(IGiftUIService::class.java)?.findGift(
                giftId.toInt(), RevenueDataSource.GIFT_SCENE
            ) ?: return@launch
            sendGift(gift, 1, isCombo = true, dismiss = true)
        }
    }

    /**
     * Returns early without an activity. type is "2" for AUDIO_1V1 and "1" otherwise, including
     * when the source is missing. listTabId is empty when there is no tab. Every outcome is
     * reported on 10401 with "1" for success and "0" for failure.
     */
    private fun sendGift(gift: GiftInfo, count: Int, isCombo: Boolean, dismiss: Boolean = false, tab: GiftDialogTab? = null) {
        val activity = this.activity ?: return
        val ext = HashMap<String, Any>()
        ext["playType"] = 4L
        val type = viewModel.getRevenueSource()?.getBusinessType()?.let {
                if (it == BusinessType.AUDIO_1V1) {
                    "2"
                } else {
                    "1"
                }
        }?:"1"
        val listTabId = tab?.value?.toString() ?: ""
        ServiceLocator.getService(IGiftUIService::class.java)?.sendGift(activity,
            viewModel.getRevenueSource()?.getGiftScene() ?: 0,
            gift,
            viewModel.getRevenueSource()?.getTargetUserInfo(),
            count,
            viewModel.getRevenueSource()?.getSid() ?: 0,
            isCombo,
            ext,
            { showGiftPanel() },
            object : IDataCallback<ConsumeAndUseResponse> {
                override fun onDataNotAvailable(code: Int, desc: String) {
                    ServiceLocator.getService(IHiido::class.java)?.sendEvent("10401", "0002", "0" , type, "${gift.propsId}", "$count", listTabId)
                    // Only sends marked dismiss also report on 516004. The result field is "2"
                    // when code is -3 and "3" for any other failure code.
                    if (dismiss) {
                        ServiceLocator.getService(IHiido::class.java)
                            ?.sendEvent(
                                "516004",
                                "0003",
                                if (isQuickVideoMatchMode) "1" else "2",
                                "${gift.propsId}",
                                "${gift.currencyAmount}",
                                "$count",
                                (if (code == -3) "2" else "3")
                            )
                    }
                }

                override fun onDataLoaded(response: ConsumeAndUseResponse?) {
                    ServiceLocator.getService(IHiido::class.java)?.sendEvent("10401", "0002", "1", type, "${gift.propsId}", "$count" ,listTabId)
                    if (dismiss) {
                        ServiceLocator.getService(IHiido::class.java)
                            ?.sendEvent(
                                "516004",
                                "0003",
                                if (isQuickVideoMatchMode) "1" else "2",
                                "${gift.propsId}",
                                "${gift.currencyAmount}",
                                "$count",
                                "1"
                            )
                    }
                }
            }
        )
    }

    /**
     * Fills the guide text with the gift price, or 1 when gift is null. Colors the text from its
     * first space to the end, shows the text and icon, and starts the pulse. Hiding reverses this
     * but leaves the container visible.
     */
    private fun toggleFaceMaskGuide(uiShow: Boolean, gift: GirgirLiveplay.MaskedUnlockGift?) {
        if (uiShow) {
            val container = revenueView?.findViewById<ConstraintLayout>(R.id.face_mask_tip_container)
            container?.visibility = View.VISIBLE
            val text = String.format(DrawableUtil.getString(R.string.face_mask_send_gift_guide_content), gift?.giftPrice
                ?: 1L)
            val spString = SpannableString(text)
            // The first space decides where coloring starts. For example, in a 12-character text
            // with its first space at index 4, characters 4 to 11 are colored.
            val index = spString.indexOfFirst {
                it.toString() == " "
            }
            val colorSpan = ForegroundColorSpan(Color.parseColor("#FFEC86"))
            spString.setSpan(
                colorSpan,
                index, text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            revenueView?.findViewById<TextView>(R.id.face_mask_send_gift_guide)?.text = spString
            revenueView?.findViewById<TextView>(R.id.face_mask_send_gift_guide)?.visibility = View.VISIBLE
            revenueView?.findViewById<ImageView>(R.id.face_mask_guide_ani_icon)?.visibility = View.VISIBLE
            performClickAnimation()
        } else {
            revenueView?.findViewById<TextView>(R.id.face_mask_send_gift_guide)?.visibility = View.GONE
            revenueView?.findViewById<ImageView>(R.id.face_mask_guide_ani_icon)?.visibility = View.GONE
            clearClickAnimation()
        }
    }

    /**
     * A balance-tip triple of show flag, seconds left and unicast flag is applied once and then
     * reset to null. The null emission that follows is ignored by the let. Send-gift guide
     * responses go to the view together with the quick-match flag.
     */
    override fun initData() {
        Logger.info(logTag, "initData")
        viewModel.getRevenueSource()?.getFaceMaskBalanceTipData()?.observe(this, {
            it?.let {
                toggleFaceMaskBalanceTip(it.first, it.second, it.third)
                viewModel.getRevenueSource()?.getFaceMaskBalanceTipData()?.setValue(null)
            }
        })

        viewModel.getSendGiftGuideData().observe(this, Observer {
            if (it == null) {
                Logger.info(logTag, "sendGiftGuide resp is null, ignored.")
                return@Observer
            }
            revenueView?.handleSendGiftGuideShow(it, isQuickVideoMatch)
        })
    }

    /**
     * Called with each elapsed-time value. In quick match with quickVideoTime 300, the guide is
     * requested only when currentTime is exactly 300000. Quick match returns early, so the
     * normal-video time is not checked.
     */
    private fun checkAutoDropTime(currentTime: Long) {
        if (isQuickVideoMatch && quickVideoTime > 0) {
            if (currentTime == quickVideoTime * 1000L) {
                viewModel.requestSendGiftGuide()
            }
            return
        }
        if (isNormal1v1Video && normalVideoTime > 0) {
            if (currentTime == normalVideoTime * 1000L) {
                viewModel.requestSendGiftGuide()
            }
        }
    }

    /**
     * Each emission shows the guide for a gift, or hides it for null. It also binds a tap on the
     * guide text to sendMaskQuickGift, which again reads the current gift data and returns early
     * when it is null.
     */
    private fun observeFaceMaskGift() {
        viewModel.getRevenueSource()?.getFaceMaskGiftData()?.observe(this, { gift ->
            Logger.info(logTag, "received faceMaskGift $gift.")
            if (gift != null) {
                toggleFaceMaskGuide(true, gift)
            } else {
                toggleFaceMaskGuide(false, null)
            }
            revenueView?.findViewById<TextView>(R.id.face_mask_send_gift_guide)?.let {
                ViewClickUtil.onClick(it) {
                    sendMaskQuickGift()
                }
            }
        })
    }
}
