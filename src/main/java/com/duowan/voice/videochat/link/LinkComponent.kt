/*
 * Runs the one-to-one call screen. It builds a ChatView, routes its button callbacks into the view
 * model's link data source, and observes that data source's LiveData to refresh the view, show
 * dialogs and toasts, or finish the activity. Link status drives the main flow. PRE vibrates and
 * loops a waiting tone, LIVING marks the link and stops that feedback, and END either shows the
 * end view, when a connection was made, or finishes the activity. Two Jobs are completed when
 * LIVING arrives and when target user info arrives, and the match-success tip waits for both. The
 * local preview and the remote stream are placed in the fl_small and fl_big containers according
 * to smallPreviewData, and SurfaceView z-order is adjusted so the small container draws above the
 * big one.
 */
package com.duowan.voice.videochat.link

import android.text.TextUtils
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.lifecycleScope
import com.duowan.voice.chat.base.AVChatBaseFragment
import com.duowan.voice.commoncomponent.beauty.BeautyDialogFragment
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.facemask.FaceMaskDataSource
import com.duowan.voice.videochat.facemask.IFaceMaskDS
import com.duowan.voice.videochat.facemonitor.IFaceMonitorDS
import com.duowan.voice.videochat.link.back.ShowBackPressTipsDialog
import com.duowan.voice.videochat.link.blackscreen.ShowBlackScreenTipsDialog
import com.duowan.voice.videochat.link.civilization.CivilizationHelper
import com.duowan.voice.videochat.link.civilization.CivilizationReminderDialog
import com.duowan.voice.videochat.link.dialog.ConfessionGiftPopupWindow
import com.duowan.voice.videochat.link.live.ShowNoLivePermissionDialog
import com.duowan.voice.videochat.link.view.AbstractChatView
import com.duowan.voice.videochat.link.view.AbstractMediaView
import com.duowan.voice.videochat.link.view.ChatView
import com.duowan.voice.videochat.minimize.IMinimizeDS
import com.duowan.voice.videochat.revenue.IRevenueDS
import com.duowan.voice.videochat.revenue.RevenueDataSource
import com.duowan.voice.videochat.userinfo.IUserInfoDS
import com.duowan.voice.videochat.utils.UmengEvent
import com.duowan.voice.videochat.utils.isFaceMaskSource
import com.duowan.voice.videochat.utils.isPartnerGender
import com.duowan.voice.zeus.ThunderManager
import com.duowan.voice.zeus.ZeusRoom
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.widget.ConfessionGiftScrollBar
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.DontProguardClass
import com.dorvarex.girgir.framework.util.JsonUtil
import com.dorvarex.girgir.framework.util.ResourceUtils
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.VibratorUtil
import com.dorvarex.girgir.framework.widget.RadiusFrameLayout
import com.dorvarex.girgir.framework.widget.dialog.BaseBottomSheetDialog
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.framework.widget.dialog.dismissLoadingDialog2
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.login.IBizSwitchService
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.login.IRealIdentifySwitchVerify
import com.dorvarex.girgir.mediaservice.api.AudioPlayStateListener
import com.dorvarex.girgir.mediaservice.api.IMediaService
import com.dorvarex.girgir.orderreview.IOrderPunish
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.revenue.api.charge.IPaySource
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.revenue.api.gift.IRevenueConfigService
import com.dorvarex.girgir.revenue.api.videochat.IVideoChatUIService
import com.dorvarex.girgir.videobeauty.IVideoBeautyService
import com.lorranex.turnover.gift.bean.GiftInfo
import com.lorranex.turnover.pay.base.IPayCallback
import com.lorranex.turnover.pay.base.bean.PayCallBackBean
import com.lorranex.turnover.pay.base.bean.PurchaseStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import log.Logger
import service.ServiceLocator
import tv.athena.util.FP
import tv.athena.util.SharedPrefs
import gender.GenderHelper
import account.AccountManager

/**
 * Fragment component of the call screen, and also the AudioPlayStateListener for the waiting tone,
 * so the onComplete callback below can replay it until the call is live.
 */
class LinkComponent : AVChatBaseFragment<LinkViewModel>(),
    AudioPlayStateListener {

    companion object {
        /**
         * Waiting tone played by playWaitingAudio when the local user started the call
         * (viewModel.isCall true).
         */
        private const val WAITING_VOICE_1V1_OFFLINE =
            "http://media.example/20211110/77134a1b5c6b4479a5700f1a396f5fe7.aac"
        /**
         * Waiting tone played by playWaitingAudio when the local user is the one being invited
         * (viewModel.isCall false).
         */
        private const val WAITING_VOICE_1V1_ONLINE =
            "http://media.example/20211110/d68fd489708b49d4b110feb0e117f368.aac"
    }

    /**
     * View model scoped to this fragment through viewModels(); every data source used below is
     * reached through it.
     */
    override val viewModel: LinkViewModel by viewModels()

    /**
     * first is completed by the LIVING branch of the link status observer, second by the target
     * user info observer; showMatchSuccessTips joins both, so its tip appears only after the call
     * is live and the target's info is known. Completing an already completed Job has no further
     * effect, so repeated emissions are harmless.
     */
    private val completeJobs = Pair(Job(), Job())

    /**
     * Does all of its wiring only while the fragment is attached to an activity. Most observers
     * are bound to the activity as lifecycle owner, not to the view, and onDestroyView removes
     * them from the data source's observables. createTimeData and monitorTipData use
     * viewLifecycleOwner, and anchorData uses the fragment itself.
     */
    override fun initViews() {
        Logger.i(logTag, "initViews")
        activity?.let { context ->
            Logger.i(logTag, "initViews start")
            // Any ChatView left from an earlier initViews call is destroyed before it is replaced,
            // so two views never hold camera or stream resources at the same time.
            chatView?.destroy()
            chatView = ChatView(
                context, businessType = viewModel.businessType,
                isReject = viewModel.isCall, targetUid = viewModel.targetUid,
                isSourceFlagSet = viewModel.isSourceFlagSet, from = viewModel.from
            ).apply {
                setChatActionClickListener(object : AbstractMediaView.OnChatClickListener {

                    override fun onFinishClick() {
                        Logger.i(logTag, "1v1trace onFinishClick 结束后点击结束")
                        finishActivity()
                    }

                    // Stops the local waiting tone first, then the path splits on role. The
                    // invited side stops the camera preview, refuses the invite and stops the chat
                    // at once. The caller only stops the chat, inside the fragment's
                    // lifecycleScope, so that call is dropped if the fragment lifecycle is already
                    // destroyed.
                    override fun onCancelClick() {
                        Logger.i(logTag, "1v1trace onCancelClick 取消拨打")
                        //1.关闭本地音频
                        ServiceLocator.getService(IMediaService::class.java)?.stopAudioPlay(context)
                        //2.关闭预览视频
                        if (!this@LinkComponent.viewModel.isCall) {
                            // Extra analytics event sent only when the call's sourceUid equals 2.
                            if (this@LinkComponent.viewModel.sourceUid == 2) {
                                ServiceLocator.getService(IHiido::class.java)
                                    ?.sendEvent("57029", "0001")
                            }
                            Logger.d(logTag, "1v1trace 关闭摄像头预览")
                            ThunderManager.stopPreview(true)
                            viewModel.linkDataSource?.refuseInvite()
                            Logger.i(logTag, "1v1trace ll_close 接听方拒接")
                            // Refusing is followed by stopChat(true), so the data source is told
                            // both that the invite was declined and that the session ends.
                            viewModel.linkDataSource?.stopChat(true)
                        } else {
                            lifecycleScope.launch {
                                viewModel.linkDataSource?.stopChat(true)
                            }
                        }
                    }

                    override fun onSpeakerClick() {
                        Logger.i(logTag, "1v1trace onSpeakerClick 扬声器点击")
                        viewModel.linkDataSource?.switchSpeaker()
                    }

                    override fun onAcceptClick() {
                        Logger.i(logTag, "1v1trace onAcceptClick 拨打方接听")
                        acceptLink()
                    }

                    // micOpenData is read after setMicMuted, so the reported value is 2 if the
                    // data holds true at that moment and 1 otherwise.
                    override fun onMuteClick() {
                        Logger.i(logTag, "1v1trace onMuteClick 静音按钮点击")
                        viewModel.linkDataSource?.setMicMuted(AccountManager.getUid())
                        UmengEvent.reportMuteClick(
                            if (viewModel.linkDataSource?.micOpenData?.value == true) 2 else 1
                        )
                    }

                    // Starts a new outgoing call to the same target, converting the current
                    // business type with toNormalVideoType, then finishes this screen. The finish
                    // happens even if the activity was gone and the call was skipped, though
                    // finishActivity itself also needs an activity.
                    override fun onCallBackClick() {
                        Logger.i(
                            logTag,
                            "1v1trace onCallBackClick 点击回拨 ${viewModel.linkDataSource?.businessType}"
                        )
                        //回拨
                        activity?.let {
                            ServiceLocator.getService(IVideoChatService::class.java)
                                ?.startCall(
                                    it,
                                    this@LinkComponent.viewModel.targetUid,
                                    businessType = this@LinkComponent.viewModel.businessType.toNormalVideoType()
                                )
                        }
                        this@LinkComponent.finishActivity()
                    }

                    // Toggles the pre-connection camera preview from isLiveFlagSet. When the flag
                    // is set, it stops the preview and clears both the preview and camera flags.
                    // Otherwise it starts the preview in fl_small or fl_big, following
                    // smallPreviewData, sets both flags and asks the beauty service to reapply its
                    // effects. Writing previewFlagData also notifies the distinctUntilChanged
                    // observer registered further down, which runs the same start or stop path.
                    override fun onClosePreviewClick() {
                        Logger.i(
                            logTag,
                            "1v1trace onClosePreviewClick 接通之前的关闭/打开摄像头 ${viewModel.isLiveFlagSet}"
                        )
                        chatView?.let { view ->
                            if (viewModel.isLiveFlagSet) {
                                //关闭预览视频
                                ThunderManager.stopPreview(true)
                                viewModel.linkDataSource?.previewFlagData?.value = false
                                viewModel.linkDataSource?.cameraOpenData?.value = false
                            } else {
                                val isSmallPreview =
                                    viewModel.linkDataSource?.smallPreviewData?.value
                                if (isSmallPreview == true) {
                                    Logger.i(logTag, "startPreView isSmallPreview true")
                                    view.findViewById<RadiusFrameLayout>(R.id.fl_small)
                                        ?.let {
                                            ThunderManager.startPreview(it)
                                        }
                                } else {
                                    Logger.i(logTag, "startPreView isSmallPreview false")
                                    view.findViewById<RadiusFrameLayout>(R.id.fl_big)
                                        ?.let {
                                            // The second argument is false only for the big
                                            // container. The small container uses the one-argument
                                            // overload.
                                            ThunderManager.startPreview(it, false)
                                        }
                                }
                                viewModel.linkDataSource?.previewFlagData?.value = true
                                viewModel.linkDataSource?.cameraOpenData?.value = true
                                ServiceLocator.getService(IVideoBeautyService::class.java)
                                    ?.setEffectRenderLocalDataWhenStartPreview()
                            }
                        }
                    }

                    override fun onCameraClick() {
                        Logger.i(logTag, "1v1trace onCameraClick 关闭/打开摄像头")
                        viewModel.linkDataSource?.switchCamera(AccountManager.getUid())
                    }

                    override fun onMinimizeClick() {
                        Logger.i(logTag, "1v1trace onMinimizeClick 点击最小化")
                        viewModel.getDs(IMinimizeDS::class.java)?.minimize(context)
                        UmengEvent.reportMinimizeClick()
                    }

                    // Only acts while LIVING. A face-mask call whose current cost type is 2 is
                    // refused with a toast and the layout is left unchanged.
                    override fun onSwitchPreviewClick() {
                        Logger.i(logTag, "1v1trace onSwitchPreviewClick 切换大小屏")
                        if (viewModel.linkStatus == LinkStatus.LIVING) {
                            if (viewModel.sourceUid.isFaceMaskSource()) {
                                val curCostType = viewModel.getDs(IRevenueDS::class.java)?.curCostType
                                if (curCostType != null && curCostType == 2) {
                                    Logger.i(
                                        logTag,
                                        "face mask play type can not switch camera preview."
                                    )
                                    ToastUtil.showToast(R.string.face_mask_cant_switch_video_tips)
                                    return
                                }
                            }
                            // Flips the flag: null or false becomes true and true becomes false.
                            // For example, a flag never set (null) gives null != true, which is
                            // true, so the first tap switches the local view into the small
                            // container.
                            viewModel.linkDataSource?.smallPreviewData?.value =
                                viewModel.linkDataSource?.smallPreviewData?.value != true
                            val isSmallPreview = viewModel.linkDataSource?.smallPreviewData?.value == true
                            // The new flag value is re-read, then used both to move the video
                            // containers and to redraw the camera state with the current link
                            // status (PRE if none).
                            changeVideoArea(isSmallPreview)
                            chatView?.updateCameraStatus(
                                viewModel.isLiveFlagSet,
                                viewModel.isDataFlagSet,
                                isSmallPreview,
                                viewModel.linkDataSource?.linkStatusData?.value ?: LinkStatus.PRE
                            )
                        }
                    }

                    override fun onStickersClick() {
                        Logger.i(logTag, "1v1trace onStickersClick 美颜按钮点击")
                        BeautyDialogFragment().show(activity)
                    }

                    override fun onSwitchCameraClick() {
                        Logger.i(logTag, "1v1trace onSwitchCameraClick 切换前后置摄像头")
                        viewModel.linkDataSource?.switchFrontBack()
                    }

                    // Recharge opens from a face-mask source or a normal call source depending on
                    // where this call came from.
                    override fun onMoneyAddClick() {
                        Logger.i(logTag, "1v1trace onMoneyAddClick 点击充值")
                        val isFaceMask = viewModel.sourceUid.isFaceMaskSource()
                        ServiceLocator.getService(IPayUIService::class.java)
                            ?.showPay(
                                context,
                                from = if (isFaceMask) IPaySource.FACE_MASK_CHARGE else IPaySource.CHAT_1V1_ADD
                            )
                    }

                    // The report dialog receives 2 when the remote side is ready and 1 otherwise,
                    // along with the target uid and session id.
                    override fun onReportClick() {
                        Logger.i(logTag, "1v1trace onReportClick 举报 ${viewModel.isRemoteReady}")
                        ServiceLocator.getService(IOrderPunish::class.java)?.show1V1ReportDialog(
                            context,
                            viewModel.targetUid, if (viewModel.isRemoteReady) 2 else 1,
                            viewModel.sid
                        )
                    }

                    // Records who ended the call as endLinkType 1 for a male user and 3 otherwise,
                    // then raises closeLinkData. Its observer shows the back-press tips dialog,
                    // and the actual stopChat happens only from that dialog. The END branch later
                    // reads endLinkType when deciding whether to flag a report.
                    override fun onCloseLinkClick() {
                        Logger.i(logTag, "1v1trace onCloseLinkClick 主动挂断")
                        viewModel.linkDataSource?.endLinkType =
                            if (GenderHelper.isMale()) 1 else 3
                        viewModel.linkDataSource?.closeLinkData?.value = true
                    }
                })
                (getView() as? ViewGroup)?.addView(this)
            }
            // Central state observer: every emission updates the ChatView first, then runs the
            // branch for PRE, LIVING or END; any other status only updates the view.
            viewModel.linkDataSource?.linkStatusData?.observe(
                context,
                Observer { linkStatus ->
                    Logger.i(logTag, "1v1trace viewModel.linkStatus update $linkStatus")
                    chatView?.updateLinkStatus(linkStatus)
                    when (linkStatus) {
                        LinkStatus.PRE -> {
                            // Ringing feedback: vibration for the invited side of a non-audio-only
                            // call, and the looping waiting tone.
                            vibrateIfNeeded()
                            playWaitingAudio()
                        }
                        // The order matters. The link is marked before the camera config and
                        // confession bar are set up, the loading dialog and ring feedback are
                        // cleared, the camera state is redrawn for LIVING, and only then is the
                        // first Job completed so the match tip can fire. Only a male user triggers
                        // onLiveStart on the data source.
                        LinkStatus.LIVING -> {
                            viewModel.linkDataSource?.isLinked = true
                            viewModel.linkDataSource?.markLinked()
                            chatView?.updateCameraConfig(
                                linkStatus,
                                viewModel.linkDataSource?.cameraConfig ?: 0L
                            )
                            // Runs on every LIVING emission, adding another notice-bar observer
                            // each time; see initConfessionGiftBar.
                            initConfessionGiftBar(context)
                            dismissLoadingDialog2(context)
                            stopVibrateAndAudio()
                            chatView?.updateCameraStatus(
                                viewModel.isLiveFlagSet,
                                viewModel.isDataFlagSet,
                                viewModel.linkDataSource?.smallPreviewData?.value == true,
                                LinkStatus.LIVING
                            )
                            completeJobs.first.complete()
                            if (GenderHelper.isMale()) {
                                viewModel.linkDataSource?.onLiveStart()
                            }
                        }
                        LinkStatus.END -> {
                            // Dialogs are closed before ring feedback stops;
                            // chatFinishDismissAllDialogs leaves them open when the call is
                            // minimized.
                            chatFinishDismissAllDialogs()
                            stopVibrateAndAudio()
                            Logger.i(
                                logTag,
                                "1v1trace  update isConnected ${viewModel.linkDataSource?.isConnected()}"
                            )
                            // A call that actually connected shows the end view. Otherwise it was
                            // cancelled or hung up before connecting and the screen is closed.
                            if (viewModel.linkDataSource?.isConnected() == true) {
                                // triggerReport is computed only for a male user whose remote side
                                // was ready. It is true when the face monitor already raised a
                                // report. It is also true when the link ended with endLinkType 2
                                // on a non-face-mask call and the monitor says the duration is
                                // short enough to report. For example: no earlier report,
                                // endLinkType 2 and shouldReportDurationTooShort true give true;
                                // endLinkType 1 gives false.
                                var triggerReport = false
                                if (GenderHelper.isMale() && viewModel.isRemoteReady) {
                                    triggerReport = viewModel.getDs(IFaceMonitorDS::class.java)
                                        ?.hasTriggerReport() ?: false
                                    if (!triggerReport &&
                                        viewModel.linkDataSource?.endLinkType == 2 &&
                                        !viewModel.sourceUid.isFaceMaskSource()
                                    ) {
                                        if (viewModel.getDs(IFaceMonitorDS::class.java)
                                                ?.shouldReportDurationTooShort == true
                                        ) {
                                            Logger.i(
                                                logTag,
                                                "对面女户没有触发露脸提示，但女户xx秒内主动挂断"
                                            )
                                            triggerReport = true
                                        }
                                    }
                                }
                                Logger.i(
                                    logTag,
                                    "1v1trace showChatEndView endLinkType = ${viewModel.linkDataSource?.endLinkType}, triggerReport $triggerReport connectId:${viewModel.linkDataSource?.connectId}"
                                )
                                // End view arguments default to false, 0 and 0L when the data
                                // source is missing, so the view is still shown.
                                chatView?.showChatEndView(
                                    viewModel.linkDataSource?.isPayer() == true,
                                    viewModel.linkDataSource?.isIncome() == true,
                                    viewModel.linkDataSource?.endLinkType ?: 0,
                                    triggerReport,
                                    viewModel.linkDataSource?.connectId ?: 0L,
                                    viewModel.sourceUid
                                )
                                // After the end view, the home service refreshes its pre-masked
                                // info in the activity's lifecycleScope.
                                ServiceLocator.getService(IHomeService::class.java)
                                    ?.fetchPreMaskedInfo(context.lifecycleScope)
                            } else {
                                Logger.i(
                                    logTag,
                                    "1v1trace viewModel.isCall:${viewModel.isCall} 主动退出或对面挂断（可能点击接听的瞬间对面挂断了等）"
                                )
                                // The invited side finishes at once. The caller finishes inside
                                // lifecycleScope, so the finish is skipped if the fragment
                                // lifecycle has already ended.
                                if (!viewModel.isCall) {
                                    finishActivity()
                                } else {
                                    lifecycleScope.launch {
                                        finishActivity()
                                    }
                                }
                            }
                        }
                        else -> {
                        }
                    }
                }
            )
            // Frozen revenue dialog: both of its callbacks close the screen, so any choice ends
            // the call UI.
            viewModel.linkDataSource?.frozenData?.observe(context, Observer {
                Logger.i(logTag, "1v1trace showRevenueFrozenDialog")
                ServiceLocator.getService(IVideoChatUIService::class.java)?.showRevenueFrozenDialog(
                    context,
                    { finishActivity() },
                    { finishActivity() }
                )
            })
            // Shows the unlock-video-chat message with the current business type (0 if missing);
            // the callback passed does nothing.
            viewModel.linkDataSource?.videoTipData?.observe(context, Observer {
                Logger.i(logTag, "1v1trace showUnlockVideoChatMessage")
                ServiceLocator.getService(IIMChatService::class.java)?.showUnlockVideoChatDialog(
                    context,
                    viewModel.targetUid,
                    viewModel.linkDataSource?.businessType?.value ?: 0,
                    it,
                    { }
                )
            })
            // Parses the payload as SendInviteDialogData. Any failure, including a null result
            // turned into an exception by !!, falls back to the built-in "call too frequently"
            // title and content. Confirming the dialog finishes the activity instead of only
            // stopping the chat.
            viewModel.linkDataSource?.inviteErrorData?.observe(context,
                Observer {
                    Logger.i(logTag, "1v1trace inviteTooFrequentlyMessage")
                    val data = try {
                        JsonUtil.fromJson(it, SendInviteDialogData::class.java)!!
                    } catch (e: Exception) {
                        SendInviteDialogData(
                            title = ResourceUtils.getString(R.string.video_chat_call_too_frequently),
                            content = ResourceUtils.getString(R.string.video_chat_call_too_frequently_content)
                        )
                    }
                    CommonDialog.Builder().title(data.title)
                        .content(data.content)
                        .hideCancel(true)
                        .confirmText(ResourceUtils.getString(R.string.room_notice_konw))
                        .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                            override fun onConfirm() {
                                finishActivity()
                            }
                        }).build().show(context)
                }
            )
            // Each invite toast message is shown as given.
            viewModel.linkDataSource?.inviteToastData?.observe(
                context,
                Observer {
                    Logger.i(logTag, "1v1trace inviteErrorToastMessage $it")
                    ToastUtil.showToast(it)
                }
            )
            // Any emission closes the screen through finishActivity, which also releases the data
            // source.
            viewModel.linkDataSource?.finishData?.observe(context,
                Observer {
                    Logger.i(logTag, "1v1trace observe finishActivity")
                    finishActivity()
                })
            // distinctUntilChanged means only a real change of the preview flag starts or stops
            // the preview, not repeated writes of the same value. true starts the local preview in
            // the container chosen by smallPreviewData and reapplies beauty effects; false stops
            // it.
            viewModel.linkDataSource?.previewFlagData?.distinctUntilChanged()
                ?.observe(
                    context,
                    Observer {
                        Logger.i(logTag, "initViews startPreview")
                        chatView?.let { view ->
                            if (it) {
                                val isSmallPreview =
                                    viewModel.linkDataSource?.smallPreviewData?.value
                                if (isSmallPreview == true) {
                                    Logger.i(logTag, "startPreView isSmallPreview true")
                                    view.findViewById<RadiusFrameLayout>(R.id.fl_small)
                                        ?.let { thunderTextureView ->
                                            ThunderManager.startPreview(thunderTextureView)
                                        }
                                } else {
                                    Logger.i(logTag, "startPreView isSmallPreview false")
                                    view.findViewById<RadiusFrameLayout>(R.id.fl_big)
                                        ?.let { thunderTextureView ->
                                            ThunderManager.startPreview(
                                                thunderTextureView,
                                                false
                                            )
                                        }
                                }
                                ServiceLocator.getService(IVideoBeautyService::class.java)
                                    ?.setEffectRenderLocalDataWhenStartPreview()
                            } else {
                                ThunderManager.stopPreview(true)
                            }
                        }
                    }
                )
            // Bound to the view lifecycle. When the create-time flag is true and both containers
            // exist, the remote stream goes into the container the local preview is not using. For
            // example, smallPreviewData true puts the remote stream into fl_big. The surfaces are
            // then layered so fl_small stays above.
            viewModel.linkDataSource?.createTimeData?.observe(viewLifecycleOwner) {
                Logger.i(
                    logTag,
                    "1v1trace loadRemoteVideoStream viewModel.targetUid: ${viewModel.targetUid}"
                )
                if (it == true) {
                    chatView?.apply {
                        if (findViewById<RadiusFrameLayout>(R.id.fl_big) != null &&
                            findViewById<RadiusFrameLayout>(R.id.fl_small) != null
                        ) {
                            viewModel.linkDataSource?.addRemoteVideoStream(
                                if (viewModel.linkDataSource?.smallPreviewData?.value == true)
                                    findViewById<RadiusFrameLayout>(R.id.fl_big)
                                else
                                    findViewById<RadiusFrameLayout>(R.id.fl_small)
                            )
                            setSurfaceOnTop(findViewById<RadiusFrameLayout>(R.id.fl_small), true)
                            setSurfaceOnTop(findViewById<RadiusFrameLayout>(R.id.fl_big), false)
                        }
                    }
                }
            }
            // Only true opens the back-press tips dialog; its callback stops the chat, and false
            // emissions are only logged.
            viewModel.linkDataSource?.closeLinkData?.observe(
                context,
                Observer {
                    Logger.i(logTag, "1v1trace showBackPressTipsDialog $it")
                    if (it) {
                        ShowBackPressTipsDialog(context, viewModel) {
                            viewModel.linkDataSource?.stopChat(true)
                        }.action(null)
                    }
                }
            )
            /**
             * 最小化的icon
             */
            viewModel.linkDataSource?.minimizeData?.observe(
                context,
                Observer {
                    // Each minimize-state emission updates the minimize icon.
                    chatView?.updateMinimizeIcon(it)
                }
            )
            /**
             * 麦克风状态
             */
            viewModel.linkDataSource?.micOpenData?.observe(
                context,
                Observer {
                    Logger.i(logTag, "1v1trace micOpen ${viewModel.linkDataSource?.micOpenData?.value}")
                    // Mic state emissions go straight to the view's mic icon.
                    chatView?.updateMicStatus(it)
                }
            )
            // The emitted value stands in for the local camera flag. The other arguments come from
            // current state, with PRE used when the view model has no link status.
            viewModel.linkDataSource?.cameraOpenData?.observe(
                context,
                Observer {
                    Logger.i(logTag, "1v1trace viewModel.cameraOpen ${viewModel.isLiveFlagSet}")
                    chatView?.updateCameraStatus(
                        it,
                        viewModel.isDataFlagSet,
                        viewModel.linkDataSource?.smallPreviewData?.value == true,
                        viewModel.linkStatus ?: LinkStatus.PRE
                    )
                }
            )
            viewModel.linkDataSource?.speakerData?.observe(
                context,
                Observer {
                    Logger.i(
                        logTag,
                        "1v1trace isSpeakerOn ${viewModel.linkDataSource?.speakerData}"
                    )
                    // Speaker state emissions go straight to the view's speaker icon.
                    chatView?.updateSpeakerStatus(it)
                }
            )
            // Same redraw as above, with the emitted value as the target's camera flag and the
            // local flag taken from isLiveFlagSet.
            viewModel.linkDataSource?.targetCameraData?.observe(
                context,
                Observer {
                    Logger.i(
                        logTag,
                        "1v1trace viewModel.targetUserCameraOpen ${viewModel.isDataFlagSet}"
                    )
                    chatView?.updateCameraStatus(
                        viewModel.isLiveFlagSet,
                        it,
                        viewModel.linkDataSource?.smallPreviewData?.value == true,
                        viewModel.linkStatus ?: LinkStatus.PRE
                    )
                }
            )
            //region 目标用户信息
            viewModel.getDs(IUserInfoDS::class.java)?.targetUserInfo?.observe(context, Observer {
                // Each user-info emission redraws the camera state from the current LiveData
                // values, then completes the second Job and may register the price tip observer.
                Logger.i(logTag, "updateTargetUserInfo $it")
                chatView?.updateTargetUserInfo(it)
                chatView?.updateCameraStatus(
                    viewModel.linkDataSource?.cameraOpenData?.value == true,
                    viewModel.linkDataSource?.targetCameraData?.value == true,
                    viewModel.linkDataSource?.smallPreviewData?.value == true,
                    viewModel.linkDataSource?.linkStatusData?.value ?: LinkStatus.PRE
                )
                completeJobs.second.complete()
                observeStartLiveTime(it)
            })
            //endregion

            //region 聊天是付费还是收益
            viewModel.linkDataSource?.dualPayData?.observe(
                context,
                Observer { dataResp ->
                    Logger.i(logTag, "1v1trace dataRespLiveData $dataResp")
                    // Switches the view between cost and income display for this call.
                    chatView?.showCostOrIncome(dataResp)
                    // Only fetches and logs the current user's info off the main thread; it runs
                    // in GlobalScope, so it is not tied to this screen's lifecycle.
                    GlobalScope.launch(Dispatchers.IO) {
                        val myInfo = ServiceLocator.getService(IUserService::class.java)
                            ?.getCurrentUserInfo()
                        Logger.i(logTag, "1v1trace dataRespLiveData user ${myInfo?.uid} $context")
                    }
                }
            )
            //endregion

            //region 余额不足，连接失败的弹框
            viewModel.linkDataSource?.moneyNotEnoughData?.observe(
                context,
                Observer {
                    // Opens the pay UI when the balance runs out. Only onFail acts: the caller
                    // finishes the screen and the invited side stops the chat. Dismissing the pay
                    // UI stops the chat on the invited side unless the activity is already
                    // finishing.
                    Logger.i(logTag, "1v1trace showMoneyNotEnoughDialog ${viewModel.linkDataSource?.moneyNotEnoughData}")
                    ServiceLocator.getService(IPayUIService::class.java)?.let { payService ->
                        val payCallback = object : IPayCallback<String> {
                            override fun onFail(
                                code: Int,
                                failReason: String?,
                                payCallBackBean: PayCallBackBean?
                            ) {
                                Logger.i(
                                    logTag,
                                    "1v1trace showMoneyNotEnoughDialog code$code failReason$failReason"
                                )
                                if (viewModel.isCall) {
                                    lifecycleScope.launch {
                                        finishActivity()
                                    }
                                } else {
                                    viewModel.linkDataSource?.stopChat(true)
                                }
                            }

                            override fun onPayStart() {
                            }

                            override fun onPayStatus(status: PurchaseStatus, payCallBackBean: PayCallBackBean?) {
                            }

                            override fun onSuccess(result: String?, payCallBackBean: PayCallBackBean?) {
                            }
                        }
                        // Marks this recharge as triggered by an insufficient balance; the value
                        // is passed through to showPay as extend.
                        val extend = mutableMapOf<String, String>()
                        extend["money_not_enough"] = "1"
                        // The failure source depends on whether the current call is a video call
                        // or an audio call.
                        val paySource = if (viewModel.linkDataSource?.isVideoCall() == true)
                            IPaySource.ANSWERORCALLVIDEOFAIL
                        else
                            IPaySource.ANSWERORCALLAUDIOFAIL
                        payService.showPay(
                            context,
                            payCallback,
                            onDismiss = {
                                if (!context.isFinishing && !viewModel.isCall) {
                                    viewModel.linkDataSource?.stopChat(true)
                                }
                            },
                            extend = extend,
                            from = paySource
                        )
                    }
                }
            )
            //endregion

            viewModel.linkDataSource?.inviteOrAcceptErrorData?.observe(context, Observer {
                // Errors are shown as a long toast by showInviteError, which accepts both a JSON
                // extend and a plain message.
                Logger.i(
                    logTag, "1v1trace showToastOnOtherInviteError ${it?.extend} ${it?.message}"
                )
                showInviteError(it)
            })

            viewModel.linkDataSource?.noLivePermissionData?.observe(context, Observer {
                // The no-live-permission dialog receives the view model and the emitted value.
                ShowNoLivePermissionDialog(viewModel, it).action(null)
            })

            // The flag is reset to false before accepting, so a later redelivery of the same value
            // cannot accept twice. The false emission this reset produces is ignored by the same
            // observer.
            viewModel.linkDataSource?.acceptLinkData?.observe(
                context,
                Observer {
                    Logger.i(logTag, "1v1trace acceptLinkLiveData $it")
                    if (it) {
                        viewModel.linkDataSource?.acceptLinkData?.value = false
                        acceptLink()
                    }
                }
            )

            // Same reset-then-act pattern as acceptLinkData: the special offer dialog is shown
            // once per true and runs in lifecycleScope.
            viewModel.linkDataSource?.callData?.observe(
                context,
                Observer {
                    Logger.i(
                        logTag,
                        "1v1trace callLiveData $it isCall ${viewModel.isCall}."
                    )
                    if (it) {
                        viewModel.linkDataSource?.callData?.value = false
                        lifecycleScope.launch {
                            viewModel.linkDataSource?.showSpecialOfferDialog()
                        }
                    }
                }
            )

            viewModel.linkDataSource?.show106Data?.observe(
                context,
                Observer {
                    Logger.i(logTag, "1v1trace show106Dialog $it")
                    // Code-specific invite error: dialog plus analytics, see show106Dialog.
                    show106Dialog(it)
                }
            )

            viewModel.linkDataSource?.show107Data?.observe(
                context,
                Observer {
                    Logger.i(logTag, "1v1trace show107Dialog $it")
                    // Code-specific invite error: dialog plus analytics, see show107Dialog.
                    show107Dialog(it)
                }
            )

            //region 解锁对方摄像头的提示弹框
            viewModel.linkDataSource?.unlockDialogData?.observe(
                context,
                Observer {
                    Logger.i(
                        logTag,
                        "1v1trace showUnlockVideoChatDialog $it"
                    )
                    // Unlike the videoTipData observer, this path passes a real callback that runs
                    // UnlockVideoChatCallback.
                    showUnlockVideoChatDialog(it)
                }
            )
            //endregion

            // 被邀请方没有邀请信息时直接退出，不再初始化后续监听
            if (!viewModel.isCall && viewModel.linkDataSource?.getInterconnectInfo() == null) {
                // Leaving the let block here skips every observer registered below it (messages,
                // revenue, kick-out, network, civilization, black screen and camera config). The
                // anchorData observer and showMatchSuccessTips, which sit outside the block, still
                // run.
                Logger.i(logTag, "1v1trace 被邀请方，邀请信息确认空，退出")
                viewModel.linkDataSource?.stopChat(true)
                return@let
            }
            // Only the invited side reports the invite event, with the user's gender and "2" for a
            // video business type or "1" otherwise. The payer uid is then read from the invite
            // info for logging.
            viewModel.linkDataSource?.getInterconnectInfo()?.mInviteLiveinterconnectUnicast?.let { extend ->
                Logger.i(
                    logTag,
                    "1v1trace mInviteLiveinterconnectUnicast $extend ${viewModel.isCall}"
                )
                if (!viewModel.isCall) {
                    ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo()?.let {
                        ServiceLocator.getService(IHiido::class.java)?.sendEvent(
                            "20604",
                            "0001",
                            "${it.gender}",
                            "",
                            if (viewModel.businessType.isVideo()) "2" else "1"
                        )  // 对方邀请触发界面时上报
                    }
                    val payPhoneExtend = UmengEvent.getMyInviteInfo(extend)
                    Logger.i(
                        logTag,
                        "mIsAudienceAcceptData() payerUid: ${payPhoneExtend.getPayerUid()}, myUid: ${AccountManager.getUid()}"
                    )
                }
            }

            // Blank tips are ignored. For an income call the text is shown and cleared 3 * 1000 =
            // 3000 ms later in the activity's lifecycleScope, so a newer tip within that window is
            // cleared by the older timer.
            viewModel.linkDataSource?.messageData?.observe(
                context,
                Observer { tips ->
                    if (tips.isNotBlank()) {
                        if (viewModel.linkDataSource?.isIncome() == true) {
                            chatView?.showMakeMoneyText(tips)
                            context.lifecycleScope.launch {
                                delay(3 * 1000)
                                chatView?.showMakeMoneyText("")
                            }
                        }
                    }
                }
            )

            // Face-mask progress visibility is forwarded to the view.
            viewModel.getDs(IFaceMaskDS::class.java)?.faceMaskProgressViewVisibilityLiveData?.observe(
                context,
                Observer {
                    Logger.i(logTag, "updateFaceMaskProgressViewVisibility $it")
                    chatView?.updateFaceMaskProgressViewVisibility(it)
                }
            )
            // Each start-time tick drives the civilization reminder. On a VIDEO_1V1 call past 5000
            // with the helper's preference key not yet set, the reminder flag is raised.
            // Otherwise, once the helper reports the time is up, the flag is lowered and the block
            // is cleared. For example, 6000 with the key unset raises it, and 3000 only checks
            // isTimeUp. Nothing happens when the data source has no civilization helper.
            viewModel.getDs(IRevenueDS::class.java)?.let { revenueDs ->
                revenueDs.startLiveTimeData.observe(context, Observer { startTime ->
                    viewModel.linkDataSource?.getCivilizationHelper()?.let {
                        if (viewModel.businessType == BusinessType.VIDEO_1V1 && startTime > 5000L && !SharedPrefs.getInstance()
                                .getBoolean(CivilizationHelper.getKey(), false)
                        ) {
                            viewModel.linkDataSource?.monitorTipData?.value = true
                        } else if (it.isTimeUp(startTime)) {
                            viewModel.linkDataSource?.monitorTipData?.value = false
                            viewModel.linkDataSource?.setCivilizationBlock(null)
                        }
                    }

                    // The face-mask progress bar updates only while free time remains on a
                    // face-mask call. Both times are divided by 1000, so a startTime of 12500
                    // becomes 12.
                    if (revenueDs.freeTime > 0 && viewModel.sourceUid.isFaceMaskSource()) {
                        Logger.i(logTag, "updateFaceMaskProgressViewStatus $revenueDs")
                        chatView?.updateFaceMaskProgressViewStatus(
                            FaceMaskDataSource.FaceMaskProgressViewStatus(
                                (startTime / 1000).toInt(),
                                revenueDs.expireTime / 1000
                            )
                        )
                    }
                })
                // Each balance emission refreshes the top-left money view.
                revenueDs.moneyData.observe(context, Observer { moneyData ->
                    Logger.i(logTag, "showLeftTopMoneyView $moneyData")
                    chatView?.showLeftTopMoneyView(moneyData)
                })
            }
            // The face-mask cover is toggled only when the data source's user info has gender 0;
            // otherwise emissions are ignored.
            viewModel.getDs(IFaceMaskDS::class.java)?.showFaceMaskCoverData?.observe(context, Observer {
                if (viewModel.linkDataSource?.userInfo?.gender == 0) {
                    chatView?.updateFaceMaskCoverVisibility(it)
                }
            })

            //region 亲密度
            viewModel.linkDataSource?.intimacyData?.observe(context, Observer {
                Logger.i(logTag, "updateIntimacy $it")
                chatView?.updateIntimacy(it)
                val linkStatus = LinkStatus.PRE
                if (linkStatus == viewModel.linkStatus) {
                    chatView?.updateCameraConfig(
                        linkStatus,
                        viewModel.linkDataSource?.cameraConfig ?: 0L
                    )
                }
            })
            //endregion

            //region 推荐人
            viewModel.linkDataSource?.recommendData?.observe(context, Observer {
                Logger.i(logTag, "1v1trace showRecommendUser $it")
                chatView?.showRecommendUser(it)
            })
            // For video calls the recommendation list is cleared right after its observer is
            // attached.
            if (viewModel.linkDataSource?.isVideoCall() == true) {
                viewModel.linkDataSource?.clearRecommend()
            }
            //endregion

            //region 被踢
            ServiceLocator.getService(ILoginService::class.java)?.observeKickOutLiveData(context) {
                Logger.i(logTag, "1v1trace observeKickOutLiveData $it")
                if (true == it) {
                    viewModel.linkDataSource?.stopChat(true)
                }
            }
            //endregion

            //region 糟糕的网络环境
            ZeusRoom.streamState.observe(context, Observer {
                if (it?.isPoor == true) {
                    Logger.i(logTag, "1v1trace 网络环境较差，通话将受到影响")
                    ToastUtil.showToast(R.string.room_networkerrortoast_1v1)
                }
            })
            // endregion

            //region 文明提示
            viewModel.linkDataSource?.monitorTipData?.observe(viewLifecycleOwner, Observer {
                Logger.i(logTag, "1v1trace showCivilizationReminderDialog $it")
                if (it != null) {
                    if (it) {
                        showCivilizationReminder()
                    } else {
                        dismissCivilizationReminder()
                    }
                }
            })
            // endregion

            viewModel.linkDataSource?.blackScreenData?.observe(context, Observer {
                Logger.i(logTag, "1v1trace showVideoBlackScreenDialog $it")
                if (it) {
                    viewModel.linkDataSource?.setBlackScreen(null)
                    showBlackScreenTips()
                }
            })

            //region faceMask
            if (!viewModel.isCall && viewModel.isRemoteReady && !GenderHelper.isMale()) {
                context.lifecycleScope.launch {
                    if ((viewModel.linkDataSource?.cameraConfig ?: 0L) != -1L) return@launch
                    viewModel.linkDataSource?.awaitCameraConfig()
                    if ((viewModel.linkDataSource?.cameraConfig ?: 0L) == -1L) {
                        Logger.i(logTag, "获取失败了，默认还是给女户展示关闭摄像头按钮")
                        val linkStatus = LinkStatus.PRE
                        if (linkStatus == viewModel.linkStatus) {
                            chatView?.updateCameraConfig(
                                linkStatus,
                                viewModel.linkDataSource?.cameraConfig ?: 0L
                            )
                        }
                    }
                }
            }
            //endregion

            Logger.i(logTag, "initViews end")
        }
        // Observed with the fragment as owner. With free calls left, remaining time is
        // freeDuration minus startLiveTime; for example 60000 and 15000 give 45000. Cost type 2
        // also shows the face-mask progress bar unless the drop-down gift flag is set, and other
        // cost types hide it. With no free count, remaining time is 0 and the bar is hidden.
        viewModel.revenueSource?.anchorData?.observe(this, Observer { startLiveTime ->
            viewModel.revenueSource?.freeInfoData?.value?.let { freeInfo ->
                if (freeInfo.freeCount > 0) {
                    val remainTime = freeInfo.freeDuration - startLiveTime
                    if (freeInfo.costType == 2) {
                        chatView?.updateFreeRemainTime(remainTime, freeInfo.costType)
                        viewModel.getDs(IFaceMaskDS::class.java)?.let { faceMaskDs ->
                            if (!faceMaskDs.faceMaskDropDownGiftFlag) {
                                faceMaskDs.faceMaskProgressViewVisibilityLiveData?.value = true
                            }
                        }
                    } else {
                        chatView?.updateFreeRemainTime(remainTime, freeInfo.costType)
                        viewModel.getDs(IFaceMaskDS::class.java)
                            ?.faceMaskProgressViewVisibilityLiveData?.value = false
                    }
                } else {
                    chatView?.updateFreeRemainTime(0L, freeInfo.costType)
                    viewModel.getDs(IFaceMaskDS::class.java)
                        ?.faceMaskProgressViewVisibilityLiveData?.value = false
                }
            }
            // The start time reaches the view on every emission, even when no free info is
            // present.
            chatView?.updateStartLiveTime(startLiveTime)
        })
        // Runs whether or not the let block above ran or returned early.
        showMatchSuccessTips()
    }

    /**
     * Registers the price tip observer only for a partner user with a partner gender on a new VQM
     * video call while attached. The null check makes this happen at most once per fragment; the
     * field keeps its value after the observer removes itself, so it is not registered again.
     */
    private fun observeStartLiveTime(info: GirgirUser.UserInfo) {
        val context = activity
        if (info.partner == true && info.gender.isPartnerGender() == true &&
            viewModel.businessType.isNewVQMVideo() && context != null
        ) {
            if (this.startLiveTimeObserver == null) {
                startLiveTimeObserver = createStartLiveTimeObserver()
                viewModel.getDs(IRevenueDS::class.java)?.startLiveTimeData?.observe(
                    context,
                    startLiveTimeObserver!!
                )
            }
        } else {
            Logger.i(logTag, "not partner:${info.partner}")
        }
    }

    /**
     * Holds the single price tip observer so observeStartLiveTime can tell whether one was already
     * created.
     */
    private var startLiveTimeObserver: Observer<Long>? = null
    /**
     * The first tick stores the current time in a ChatView tag and shows tip state 0. A later tick
     * at least 2000 ms after that shows state 4 and the observer removes itself. For example,
     * ticks at T, T+1000 and T+2100 give 0, nothing, then 4. While chatView is null the tag reads
     * as 0 and nothing is shown or removed.
     */
    private fun createStartLiveTimeObserver(): Observer<Long> {
        return object : Observer<Long> {
            override fun onChanged(t: Long?) {
                //显示价格悬浮条逻辑
                val showPayUserTipsTime =
                    (chatView?.getTag(R.id.id_show_pay_user_tips) as? Long) ?: 0L
                if (showPayUserTipsTime == 0L) {
                    chatView?.setTag(
                        R.id.id_show_pay_user_tips,
                        System.currentTimeMillis()
                    )
                    chatView?.showPayUserTips(0)
                } else if (System.currentTimeMillis() - showPayUserTipsTime >= 2000L) {
                    chatView?.showPayUserTips(4)
                    viewModel.getDs(IRevenueDS::class.java)?.startLiveTimeData?.removeObserver(this)
                }
            }
        }
    }

    /**
     * Only new VQM video calls get this tip. It waits on the data source's coroutineScope for both
     * Jobs, then switches to the main thread to touch the view; without that scope nothing is
     * scheduled.
     */
    private fun showMatchSuccessTips() {
        if (!viewModel.businessType.isNewVQMVideo()) {
            return
        }
        viewModel.linkDataSource?.coroutineScope?.launch {
            // 接通和目标用户信息都就绪后再提示
            completeJobs.first.join()
            completeJobs.second.join()
            withContext(Dispatchers.Main) {
                chatView?.showMatchSucTips()
            }
        }
    }

    /**
     * A parse exception or a null parse result both fall back to the built-in title with the
     * code-specific content. The dialog's confirm stops the chat, and the analytics event carries
     * "1".
     */
    private fun show106Dialog(data: String) {
        val sendInviteMessageData = try {
            JsonUtil.fromJson(data, SendInviteDialogData::class.java)
        } catch (e: Exception) {
            Logger.e(logTag, "show106Dialog parse error")
            e.printStackTrace()
            null
        }

        showInviteErrorDialog(
            sendInviteMessageData ?: SendInviteDialogData(
                title = ResourceUtils.getString(R.string.video_chat_call_too_frequently),
                content = ResourceUtils.getString(R.string.video_chat_106_code_content)
            )
        )

        ServiceLocator.getService(IHiido::class.java)
            ?.sendEvent("30601", "0001", "1")
    }

    /**
     * Same as show106Dialog, except for the fallback content string and "2" in the analytics
     * event.
     */
    private fun show107Dialog(data: String) {
        val sendInviteMessageData = try {
            JsonUtil.fromJson(data, SendInviteDialogData::class.java)
        } catch (e: Exception) {
            Logger.e(logTag, "show107Dialog parse error")
            e.printStackTrace()
            null
        }

        showInviteErrorDialog(
            sendInviteMessageData ?: SendInviteDialogData(
                title = ResourceUtils.getString(R.string.video_chat_call_too_frequently),
                content = ResourceUtils.getString(R.string.video_chat_107_code_content)
            )
        )

        ServiceLocator.getService(IHiido::class.java)
            ?.sendEvent("30601", "0001", "2")
    }

    /**
     * First tries the JSON in extend. If parsing throws, or yields null or empty content, the
     * plain message is used, and the generic request-failed string is used when that message is
     * empty. For example, unparsable extend with message "busy" gives content "busy". The result
     * is shown as a long toast, not a dialog.
     */
    private fun showInviteError(e: LinkDataSource.InviteOrAcceptError) {
        //由于不知道服务器什么时候会修改，所以这里增加使用extend和message两套流程
        var data: SendInviteDialogData? = try {
            JsonUtil.fromJson(e.extend, SendInviteDialogData::class.java)
        } catch (ex: Exception) {
            Logger.i(logTag, "parse exception")
            ex.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) {
                SendInviteDialogData(title = "", content = "${e.message}")
            } else {
                SendInviteDialogData(title = "", content = ResourceUtils.getString(R.string.udb_request_failed))
            }
        }

        if (data == null || TextUtils.isEmpty(data.content)) {
            data = if (!TextUtils.isEmpty(e.message)) {
                SendInviteDialogData(title = "", content = "${e.message}")
            } else {
                SendInviteDialogData(title = "", content = ResourceUtils.getString(R.string.udb_request_failed))
            }
        }
        // Final guard: empty content still falls back to the request-failed string.
        ToastUtil.showToast(
            if (FP.empty(data.content)) ResourceUtils.getString(R.string.udb_request_failed) else data.content,
            Toast.LENGTH_LONG
        )
    }

    /**
     * Confirming stops the chat, while the similar dialog from inviteErrorData finishes the
     * activity. Nothing is shown when the fragment is detached.
     */
    private fun showInviteErrorDialog(data: SendInviteDialogData) {
        Logger.i(logTag, "showInviteErrorDialog $data")
        activity?.let {
            CommonDialog.Builder().title(data.title)
                .content(data.content)
                .hideCancel(true)
                .confirmText(ResourceUtils.getString(R.string.room_notice_konw))
                .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                    override fun onConfirm() {
                        viewModel.linkDataSource?.stopChat(true)
                    }
                }).build().show(it)
        }
    }

    /**
     * Skipped entirely while the call is minimized. Otherwise it walks the activity's added
     * fragments: it dismisses each added child that is a BaseBottomSheetDialog or BaseDialog and
     * not tagged PUNISH_NOTICES_DIALOG, then dismisses the top-level fragment itself if it is one
     * of those types, whatever its tag. dismissAllowingStateLoss lets this run after the activity
     * state is saved.
     */
    private fun chatFinishDismissAllDialogs() {
        if (viewModel.linkDataSource?.getMinimizeDs()?.isMinimize() == true) {
            Logger.i(
                logTag,
                "chatFinishDismissAllDialogs minimize room, ignore clear dialogs."
            )
            return
        }

        val activity = activity ?: return
        for (fragment in activity.supportFragmentManager.fragments) {
            if (!fragment.isAdded) continue
            for (childFragment in fragment.childFragmentManager.fragments) {
                if (!childFragment.isAdded) continue
                if (childFragment.tag == "PUNISH_NOTICES_DIALOG" ||
                    (childFragment !is BaseBottomSheetDialog && childFragment !is BaseDialog)
                ) {
                    continue
                }
                (childFragment as DialogFragment).dismissAllowingStateLoss()
            }
            //关闭所有的BaseBottomSheetDialog和BaseDialog
            if (fragment is BaseBottomSheetDialog || fragment is BaseDialog) {
                (fragment as DialogFragment).dismissAllowingStateLoss()
            }
        }
    }

    private fun showBlackScreenTips() {
        // The tips dialog receives the current activity, which may be null, together with the view
        // model.
        ShowBlackScreenTipsDialog().action(Pair(activity, viewModel))
    }

    /**
     * Removes every observer owned by the activity from each LiveData listed in the data source's
     * observables. Observers bound to the view lifecycle are removed by the framework. Clearing
     * chatView turns the remaining ?. calls on it into no-ops.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Logger.i(logTag, "1v1trace destroyView")
        activity?.let { context ->
            Logger.i(logTag, "destroyView $context ${viewModel.linkDataSource?.observables?.size}")
            viewModel.linkDataSource?.observables?.forEach {
                if (it is LiveData<*>) {
                    it.removeObservers(context)
                }
            }
        }
        chatView = null
    }

    /**
     * Accepting goes through the identity switch verification. Only its completion callback
     * accepts the invite, and it drops the local reference first. When the service is unavailable,
     * verify is null and nothing is accepted.
     */
    private fun acceptLink() {
        activity?.let { context ->
            var verify: IRealIdentifySwitchVerify? =
                ServiceLocator.getService(IBizSwitchService::class.java)?.createRealIdentifySwitchVerify()
            verify?.setVerifyCompleteCallback {
                verify = null
                viewModel.linkDataSource?.acceptInvite(context)
            }
            verify?.start(8)
        }
    }

    /**
     * Releases the data source before finishing, so every exit path that goes through here frees
     * call resources. Does nothing when detached.
     */
    private fun finishActivity() {
        Logger.i(logTag, "1v1trace finishActivity getActivity(): $activity")
        activity?.let {
            Logger.i(logTag, "1v1trace start to finishActivity: $it")
            viewModel.linkDataSource?.release()
            it.finish()
        }
    }

    /**
     * Marks the reminder as shown on the helper before showing the dialog under its TAG;
     * requireActivity throws if the fragment is detached.
     */
    private fun showCivilizationReminder() {
        viewModel.linkDataSource?.getCivilizationHelper()?.setReminderShown(true)
        CivilizationReminderDialog()
            .show(
                requireActivity().supportFragmentManager,
                CivilizationReminderDialog.TAG
            )
    }

    /**
     * Looks the dialog up by the same TAG used to show it and casts it to BaseDialog before
     * dismissing.
     */
    private fun dismissCivilizationReminder() {
        requireActivity().supportFragmentManager.findFragmentByTag(CivilizationReminderDialog.TAG)
            ?.let {
                (it as BaseDialog).dismiss()
            }
    }

    /**
     * Only the invited side vibrates, and not for audio-only calls.
     */
    private fun vibrateIfNeeded() {
        if (viewModel.isCall.not()) {
            if (viewModel.linkDataSource?.isAudioOnly() != true) {
                VibratorUtil.vibrate()
            }
        }
    }

    /**
     * Created in initViews and set to null in onDestroyView; every use goes through ?., so
     * callbacks after destruction do nothing.
     */
    private var chatView: AbstractChatView? = null

    /**
     * Stops both ring feedbacks together; needs the activity for stopAudioPlay, so nothing stops
     * when detached.
     */
    private fun stopVibrateAndAudio() {
        activity?.let { context ->
            VibratorUtil.stop()
            ServiceLocator.getService(IMediaService::class.java)?.stopAudioPlay(context)
        }
    }

    override fun onPlayTick(i: Int, i1: Int) {
    }

    override fun onPause() = super<AVChatBaseFragment>.onPause()

    override fun onStop() = super<AVChatBaseFragment>.onStop()

    override fun onCancel() {
    }

    override fun onError() {
    }

    override fun prepared() {
        Logger.i(logTag, "playVoice() prepared()")
    }

    /**
     * Called when a waiting tone finishes. Until the call is LIVING, the tone is stopped and
     * started again, which makes it loop.
     */
    override fun onComplete() {
        if (viewModel.linkStatus == LinkStatus.LIVING) {
            Logger.i(logTag, "onComplete() but already living")
        } else {
            Logger.i(logTag, "onComplete() start again")
            activity?.let { context ->
                ServiceLocator.getService(IMediaService::class.java)?.stopAudioPlay(context)
                playWaitingAudio()
            }
        }
    }

    override fun onComponentRelease() {
        // The component's release is forwarded to the data source.
        viewModel.linkDataSource?.onComponentRelease()
    }

    /**
     * Audio-only calls stop any playback instead of ringing. Otherwise the caller or callee tone
     * is played with this fragment as the listener, so onComplete can restart it.
     */
    private fun playWaitingAudio() {
        activity?.run {
            if (viewModel.linkDataSource?.isAudioOnly() == true) {
                ServiceLocator.getService(IMediaService::class.java)?.stopAudioPlay(this)
            } else {
                ServiceLocator.getService(IMediaService::class.java)?.playAudio(
                    if (viewModel.isCall) WAITING_VOICE_1V1_OFFLINE else WAITING_VOICE_1V1_ONLINE,
                    this,
                    this@LinkComponent
                )
            }
        }
    }

    /**
     * Returns early if the activity is finishing or destroyed. It then gives the engine wrapper a
     * new empty FrameLayout keyed by the target uid string, moves the local video to fl_small when
     * isSmallPreview is true and to fl_big otherwise, and puts the remote stream in the other
     * container. For example, true puts local in small and remote in big.
     */
    private fun changeVideoArea(isSmallPreview: Boolean) {
        Logger.i(logTag, "changeVideoArea, isSmallPreview = $isSmallPreview.")

        activity?.let { context ->
            if (context.isFinishing || context.isDestroyed) {
                return
            }
            val faceMaskSpaceView = FrameLayout(context)
            ThunderManager.engineWrapper?.setLocalView(
                viewModel.targetUid.toString(),
                faceMaskSpaceView
            )
            chatView?.apply {
                if (findViewById<RadiusFrameLayout>(R.id.fl_small) != null &&
                    findViewById<RadiusFrameLayout>(R.id.fl_big) != null
                ) {
                    ThunderManager.switchLocalVideoContainer(
                        if (isSmallPreview) findViewById<RadiusFrameLayout>(R.id.fl_small) else findViewById<RadiusFrameLayout>(
                            R.id.fl_big
                        )
                    )
                    viewModel.linkDataSource?.addRemoteVideoStream(
                        if (isSmallPreview) findViewById<RadiusFrameLayout>(R.id.fl_big) else findViewById<RadiusFrameLayout>(
                            R.id.fl_small
                        )
                    )
                    // Surfaces in fl_small are placed on top of the window and marked as media
                    // overlay, and those in fl_big are not, so the small window stays visible
                    // above the big one after every swap.
                    setSurfaceOnTop(findViewById<RadiusFrameLayout>(R.id.fl_small), true)
                    setSurfaceOnTop(findViewById<RadiusFrameLayout>(R.id.fl_big), false)
                }
            }
        }
    }

    // 递归设置容器内所有 SurfaceView 的层级
    private fun setSurfaceOnTop(rootView: ViewGroup, onTop: Boolean) {
        // Visits every descendant: nested ViewGroups are recursed into, each SurfaceView gets both
        // z-order flags set to onTop, and other views are left alone.
        val childCount = rootView.childCount
        var i = 0
        while (i <= childCount) {
            val childAt = rootView.getChildAt(i)
            childAt?.let {
                when (childAt) {
                    is ViewGroup -> {
                        setSurfaceOnTop(childAt, onTop)
                    }

                    is SurfaceView -> {
                        childAt.setZOrderOnTop(onTop)
                        childAt.setZOrderMediaOverlay(onTop)
                    }
                }
            }
            i++
        }
    }

    private fun showUnlockVideoChatDialog(message: String) {
        // The dialog's callback hands its result to an UnlockVideoChatCallback built with the
        // activity and this fragment.
        activity?.let { context ->
            ServiceLocator.getService(IIMChatService::class.java)?.showUnlockVideoChatDialog(
                context, viewModel.targetUid, viewModel.businessType.value, message,
                { UnlockVideoChatCallback(context, this).invoke(it) }
            )
        }
    }

    /**
     * Needs both the home service and the bar in the ChatView. The notice observer calls initShow
     * when told to show while the bar is not visible, and hides the bar when told not to show; a
     * show signal for an already visible bar changes nothing. The bar is then given its data
     * source, shown, and its right button opens the gift popup.
     */
    private fun initConfessionGiftBar(owner: LifecycleOwner) {
        ServiceLocator.getService(IHomeService::class.java)?.let { homeService ->
            chatView?.findViewById<ConfessionGiftScrollBar>(R.id.chat_video_confession_bar)
                ?.let { confessionBar ->
                    homeService.addNoticeBarObserver(owner, Observer { shouldShow ->
                        if (shouldShow) {
                            val barView =
                                chatView?.findViewById<ConfessionGiftScrollBar>(R.id.chat_video_confession_bar)
                            if (barView?.visibility != View.VISIBLE) {
                                confessionBar.initShow()
                                return@Observer
                            }
                        }
                        if (shouldShow != true) {
                            chatView?.findViewById<ConfessionGiftScrollBar>(R.id.chat_video_confession_bar)
                                ?.visibility = View.GONE
                        }
                    })
                    homeService.setConfessionGiftDataSource(confessionBar)
                    confessionBar.initShow()
                    confessionBar.setRightBtnClickListener { showConfessionGiftPopup() }
                }
        }
    }

    /**
     * Returns when there are no cached confession gifts or the fragment is detached. Sending a
     * gift uses count 1, the session id and GIFT_SCENE, and reports only through the send
     * callback. The popup is dismissed right after the send request, without waiting for the
     * result.
     */
    private fun showConfessionGiftPopup() {
        val giftInfos = viewModel.linkDataSource?.getConfessionGiftInfos()
        if (giftInfos == null || giftInfos.isEmpty()) {
            Logger.i(logTag, "cacheConfessionGiftInfos is empty, not show.")
            return
        }

        chatView?.findViewById<ConfessionGiftScrollBar>(R.id.chat_video_confession_bar)
            ?.let { anchorView ->
                if (activity == null) {
                    return
                }
                val context = requireActivity()
                val popupWindow = ConfessionGiftPopupWindow(context)
                popupWindow.setData(
                    viewModel.linkDataSource?.getConfessionGiftInfos() ?: emptyList(),
                    viewModel.linkDataSource?.userInfo,
                    RevenueDataSource.GIFT_SCENE
                )
                popupWindow.setGiftSendHandler { gift: GiftInfo ->
                    activity?.let { activity ->
                        val extend = HashMap<String, Long>()
                        // playType 4 is sent with the same GIFT_SCENE that was given to setData.
                        extend["playType"] = 4L
                        ServiceLocator.getService(IGiftUIService::class.java)
                            ?.sendGift(
                                activity,
                                RevenueDataSource.GIFT_SCENE, gift, viewModel.linkDataSource?.userInfo, 1, viewModel.sid,
                                extend = extend
                            ) { reportConfessionGift(gift, true) }
                    }
                    popupWindow.dismiss()
                }
                // The x offset right-aligns the 135 dp popup with the bar. For example, a 1080 px
                // wide bar and 135 dp equal to 405 px give an offset of 675; the popup drops 5 dp
                // below the bar.
                val popupWidth = DimensionUtil.toPx(135)
                val popupXOffOff: Int = anchorView.right - anchorView.left - popupWidth
                val popupYOffOff: Int = DimensionUtil.toPx(5)
                popupWindow.showAsDropDown(anchorView, popupXOffOff, popupYOffOff)
            }
    }

    /**
     * Analytics for a sent gift: target uid (0 if unknown), "2" for an advanced confession gift
     * type or "1" otherwise, and "1" for a confession or "2" otherwise. This fragment only calls
     * it with true.
     */
    private fun reportConfessionGift(giftInfo: GiftInfo, isConfession: Boolean) {
        val targetUid = viewModel.linkDataSource?.userInfo?.uid ?: 0L
        val advanced =
            ServiceLocator.getService(IRevenueConfigService::class.java)
                ?.isAdvancedConfessionGift(giftInfo.type) == true
        ServiceLocator.getService(IHiido::class.java)?.sendEvent(
            "55001",
            "0003",
            "$targetUid",
            if (advanced) "2" else "1",
            if (isConfession) "1" else "2"
        )
    }

    /**
     * Title and content for invite error dialogs and toasts. It is parsed from JSON strings in
     * inviteErrorData, show106Dialog, show107Dialog and showInviteError, and built directly for
     * their fallbacks.
     */
    @DontProguardClass
    data class SendInviteDialogData(val title: String, val content: String)
}
