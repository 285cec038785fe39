/*
 * Runs the anchor's pre-live preparation screen. It builds a RoomInfoView, sends the view's clicks
 * to the activity-scoped RoomInfoDataSource, and draws that model's LiveData back onto the view.
 * initViews always subscribes to link status, cover, title, loading, title-ban, owner and
 * channel-change data. When ZeusSession.sid is zero it also resets the preparation state, and
 * showPrepare adds the channel, permission, room-type and tab subscriptions. Camera preview starts
 * through startPreviewForPrepare, which is throttled and gated by checkPermissionAndStart. It is
 * stopped through ThunderManager while a cover is picked, when a tab resolves to media mode 1, and
 * on destroy.
 */
package com.duowan.voice.room.roominfo

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.duowan.voice.room.LiveBaseFragment
import com.duowan.voice.room.entity.ChannelInfoWithLiveBzType
import com.duowan.voice.room.operate.RoomConsole
import com.duowan.voice.room.roominfo.view.RoomInfoView
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.zeus.ThunderManager
import com.duowan.voice.zeus.ZeusHelper
import com.duowan.voice.zeus.ZeusRoom
import com.duowan.voice.zeus.ZeusSession
import com.dorvarex.girgir.certification.api.ICertificationService
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.dialog.NoLivePermissionDialog
import com.dorvarex.girgir.commonresource.util.PermissionDialogUtil
import com.dorvarex.girgir.faceidentify.api.IFaceIdentifyService
import com.dorvarex.girgir.framework.kt.toUid
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.JsonUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.ViewMarginUtil
import com.dorvarex.girgir.framework.widget.dialog.ButtonItem
import com.dorvarex.girgir.framework.widget.dialog.CommonBottomDialog
import com.dorvarex.girgir.framework.widget.dialog.LoadingDialogV2Utils
import com.dorvarex.girgir.framework.widget.tab.TabContainer
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.login.IAccountService
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.url.api.IUrlProviderService
import com.dorvarex.girgir.videobeauty.IVideoBeautyService
import com.dorvarex.girgir.webview.api.IWebViewService
import com.yy.imagepicker.image.bean.ImageItem
import com.yy.imagepicker.image.builder.ImageCameraBuilder
import com.yy.imagepicker.image.builder.ImagePickerBuilder
import com.yy.imagepicker.image.builder.Mode
import com.yy.imagepicker.image.callback.CameraCallback
import com.yy.imagepicker.image.callback.PickerCallback
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientUser
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import tv.athena.live.utils.DimensUtils
import tv.athena.util.AppContext
import tv.athena.util.NetworkUtils
import tv.athena.util.file.FileUtil
import stat.CurrencyOrPropsUpdateMessage
import stat.PrepareStatUtil
import account.AccountManager
import cache.CacheManager
import kotlin.collections.ArrayList

/**
 * ClassName: RoomInfoComponent
 *
 * Description: 主播开播页面
 */
class RoomInfoComponent : LiveBaseFragment() {

    private val logTag = "RoomInfoComponent"

    /**
     * Scoped to the host activity, so every fragment of that activity shares this instance. A
     * value written here, such as resetting livePermissionLive to null, reaches all of its
     * observers.
     */
    private val viewModel: RoomInfoDataSource by activityViewModels()

    /**
     * Created on first use, which is the first time the bind-phone dialog is shown.
     */
    private val prepareStatUtil by lazy {
        PrepareStatUtil()
    }

    private val videoPermissionsUtils by lazy {
        CurrencyOrPropsUpdateMessage()
    }

    /**
     * Set only in initViews, so until then every roomInfoView?. call in this class does nothing.
     */
    private var roomInfoView: RoomInfoView? = null

    /**
     * Set in onTabSelect when the selected index resolves to media mode 1. While it is true, a
     * successful cover pick does not restart the preparation preview.
     */
    private var isVideoType = false

    /**
     * Time of the last startPreviewForPrepare call that passed the throttle. Starting at 0 lets
     * the first call through.
     */
    private var lastPreviewTimeMillis: Long = 0

    // 两次预览之间的最小间隔
    private val previewIntervalMillis = 500L

    override fun onFragmentVisible() = Unit

    /**
     * 当频道改变时，设置对应的 Tab 位置，liveBzType 为 23 或 24 时都选中 23 对应的 Tab
     *
     * @param it 当前频道
     */
    private fun onChannelInfoChanged(it: ChannelInfoWithLiveBzType?) {
        // A null channel is ignored and leaves the current tab selection as it is.
        if (it != null) {
            val isMarketRoom = it.info?.liveBzType == 23 || it.info?.liveBzType == 24
            // Types 23 and 24 both map to the first tab equal to 23. For example, roomTypes [5,
            // 23, 24] with liveBzType 24 gives index 1. With no match indexOfFirst yields -1,
            // which is passed on unchanged, and a null type list gives 0.
            val tapIndex = viewModel.roomTypesLive.value?.indexOfFirst { type -> (if (isMarketRoom) type == 23 else it.info?.liveBzType == type) } ?: 0
            // The selection runs 300 ms later. selectTab then re-checks that the fragment is still
            // attached, so a late callback after detach does nothing.
            roomInfoView?.findViewById<TabContainer>(R.id.tabContainer)?.postDelayed({ selectTab(tapIndex) }, 300)
            Logger.i(logTag, "channelInfo setSelectTab $tapIndex")
        }
    }

    /**
     * Binds the shared loading dialog to the current activity. A null activity is passed straight
     * to the utility.
     */
    private fun onLoadingDialogChanged(show: Boolean) {
        Logger.i(logTag, "showLoadingDialog: $show")
        if (show) {
            LoadingDialogV2Utils.showLoadingDialog2(activity)
        } else {
            LoadingDialogV2Utils.dismissLoadingDialog2(activity)
        }
    }

    /**
     * The Boolean argument is ignored; the emission itself is the trigger. Unlike
     * onChannelInfoChanged, this matches liveBzType exactly, with no 23/24 folding, and selects
     * the tab at once rather than after a delay.
     */
    private fun onSelectTabFromRoomType(selectTab: Boolean?) {
        viewModel.channelInfoLive.value?.let { channelInfo ->
            val tabSelectIndex = viewModel.roomTypesLive.value?.indexOfFirst {
                channelInfo.info?.liveBzType == it
            } ?: 0
            roomInfoView?.findViewById<TabContainer>(R.id.tabContainer)?.setSelectTab(tabSelectIndex)
            Logger.i(logTag, "getRoomTypes setSelectTab $tabSelectIndex")
        }
    }

    /**
     * After handling, the value is reset to null so the same result is not handled twice. The null
     * emission that follows is skipped by the let.
     */
    private fun onLivePermissionResult(result: Lpfm2ClientLivepublish.PermissionResult?) {
        Logger.i(logTag, "mLivePermissionResult $result")
        result?.let {
            handleOpenLiveFailed(result)
            viewModel.livePermissionLive.value = null
        }
    }

    /**
     * Guard for the delayed call from onChannelInfoChanged, which can run after the fragment has
     * lost its activity.
     */
    private fun selectTab(index: Int) {
        activity ?: return
        roomInfoView?.findViewById<TabContainer>(R.id.tabContainer)?.setSelectTab(index)
    }

    /**
     * Writing cover and title into the view model also fires onCoverChanged and onTitleChanged
     * through their observers in initViews.
     */
    private fun onChannelChangedInfo(info: Lpfm2ClientLiveroom.ChannelChangedInfo?) {
        Logger.i(logTag, "getChannelChangedInfo $info")
        info?.let {
            viewModel.coverLive.value = it.cover
            viewModel.titleLive.value = it.title
            roomInfoView?.updateChannelInfo(it.sid.toUid(it.sid), it.title)
        }
    }

    private fun onOwnerInfoChanged(info: Lpfm2ClientUser.OwnerInfo?) {
        Logger.i(logTag, "getOwUserInfo $info")
        info?.let {
            // A uid of 0 is treated as no owner, so nothing is shown.
            if (it.uid != 0L) {
                roomInfoView?.updateOwnerInfo(it.uid)

                // When the owner is the logged-in user, the view is marked as followed with no
                // follow query.
                if (AccountManager.getUid() == it.uid) {
                    // 自己的信息，不存在是否在关注列表
                    roomInfoView?.updateFollowStatus(true)
                } else {
                    // 检查是否已关注
                    ServiceLocator.getService(IFollowService::class.java)?.getFollowStatusData(it.uid, true)?.observe(viewLifecycleOwner, Observer { followed ->
                        onFollowStatusChanged(followed)
                    })
                }
            }
        }
    }

    /**
     * Only LIVING switches the view. Every other state, including null, leaves the current view in
     * place.
     */
    private fun onLinkStatusChanged(linkStatus: LinkStatus?) {
        Logger.i(logTag, "linkStatus: $linkStatus")
        when (linkStatus) {
            LinkStatus.LIVING -> {
                // 已经进入直播状态
                roomInfoView?.showLivingView()
            }
            else -> Unit
        }
    }

    private fun onCheckPermissionResult(result: Boolean) {
        Logger.i(logTag, "checkPermissionAndStart $result")
        if (result) {
            // Written back to false first so this observer does not run the request again for the
            // same signal.
            viewModel.permissionLive.value = false

            // needAudio=true asks for the microphone as well as the camera in video mode.
            // prepareLive runs only after the permissions are granted.
            checkPermissionAndStart(true) {
                viewModel.prepareLive()
            }
        }
    }

    private fun onFollowStatusChanged(it: Boolean) {
        Logger.i(logTag, "isFollowed update:$it")
        roomInfoView?.updateFollowStatus(it)
    }

    /**
     * Receives both remote cover URLs, from onChannelChangedInfo, and any value the view model
     * writes to coverLive.
     */
    private fun onCoverChanged(cover: String) {
        Logger.i(logTag, "showCover: $cover")
        roomInfoView?.loadCover(cover)
    }

    private fun showStickerFragment(activity: FragmentActivity) {
        // Without video support the sticker panel is not opened, and the user gets the
        // network-error toast instead.
        if (BooleanUtil.isSupportVideo()) {
            Logger.i(logTag, "showStickerFragment")
            val stickerService = ServiceLocator.getService(IVideoBeautyService::class.java)
            stickerService?.stickerApi?.showStickerFragment(activity)
            // Stores a per-user flag; for example, uid 42 gives the key "42sticker_preview_shown".
            CacheManager.getConfig()!!.putBoolean(AccountManager.getUid().toString() + "sticker_preview_shown", true)

        } else {
            ToastUtil.showToast(R.string.network_error)
        }
    }

    private fun onRoomTypesChanged(roomTypes: List<Int>?) {
        Logger.i(logTag, "getRoomTypes $roomTypes")
        // Continues only for a non-empty list; initTab below relies on the !! that this check
        // protects.
        if (BooleanUtil.isTrue(roomTypes?.isNotEmpty())) {
            roomInfoView?.initTab(roomTypes!!)
            var lastIndex = 0
            // The index comes from roomTypesLive.value, not from the argument. For example, types
            // [20, 23] with channel liveBzType 23 gives 1. With no channel info yet it stays 0.
            viewModel.channelInfoLive.value?.let { channelInfo ->
                lastIndex = viewModel.roomTypesLive.value?.indexOfFirst {
                    channelInfo.info?.liveBzType == it
                } ?: 0
            }
            roomInfoView?.findViewById<TabContainer>(R.id.tabContainer)?.postDelayed({ selectLastTab(lastIndex) }, 300)
            Logger.i(logTag, "getRoomTypes setSelectTab $lastIndex")
        }
    }

    private fun onPhotoSelectDialogRequested(show: Boolean) {
        Logger.i(logTag, "showPhotoSelectDialogLiveData $show")
        if (show) {
            // Cleared before the dialog opens, so a re-delivered true (for example after the view
            // is recreated) does not open it a second time.
            viewModel.photoDialogLive.value = false
            showPhotoSelectDialog()
        }
    }

    private fun onTitleChanged(title: String?) {
        Logger.i(logTag, "titleLiveData $title")
        // Null or empty titles are ignored, and the view keeps its previous text.
        if (!title.isNullOrEmpty()) {
            roomInfoView?.setTitle(title)
        }
    }

    private fun onTitleBannedChanged(isTitleBanned: Boolean?) {
        Logger.i(logTag, "isTitleBanned: $isTitleBanned")
        // The value is not checked: any emission, including false or null, calls bannedTitle.
        roomInfoView?.bannedTitle()
    }

    private fun onContainerClick(view: View) {
        Logger.i(logTag, "click containerView hideSoftInput")
        hideSoftInput(view)
    }

    private fun selectLastTab(lastIndex: Int) {
        activity ?: return
        roomInfoView?.findViewById<TabContainer>(R.id.tabContainer)?.setSelectTab(lastIndex)
    }

    override fun onDestroy() {
        // Stops the engine preview before the fragment is torn down, so the preview does not
        // outlive this screen.
        ThunderManager.stopPreview()
        super.onDestroy()
    }

    private fun openImageSelector(isTakePhoto: Boolean) {
        val activity = activity ?: return
        // Preview is stopped before the camera or gallery opens. It restarts only in the success
        // callbacks, so a failed, cancelled or denied pick leaves it stopped.
        ThunderManager.stopPreview()
        if (isTakePhoto) {
            ImageCameraBuilder().apply {
                // 是否支持裁剪
                isNeedCrop = true
                // 设置结果回调
                callback = object : CameraCallback {
                    override fun onSuccess(path: String) {
                        // Restarts the preparation preview only when the selected tab is not mode
                        // 1.
                        if (!isVideoType) {
                            startPreviewForPrepare()
                        }
                        Logger.i(logTag, "imageFilePath: $path")
                        if (!path.isNullOrEmpty()) {
                            // When offline, the picked file is deleted and nothing is uploaded or
                            // shown.
                            if (!NetworkUtils.isNetworkAvailable(AppContext.get())) {
                                ToastUtil.showToast(R.string.network_error)
                                FileUtil.delete(path)
                                return
                            }
                            roomInfoView?.loadCover(path)
                            // The local path is shown at once and handed to the view model, which
                            // does the upload and start handling.
                            viewModel.startLiveWithCover(path)
                        }
                    }

                    override fun onFail() {
                    }

                    override fun onPermissionDenied() {
                    }
                }
            }.build(activity)
        } else {
            ImagePickerBuilder().apply {
                // Single-picture mode with cropping, so at most one item is expected back.
                pickerParam.mode = Mode.PICTURE
                pickerParam.multiSelectAble = false
                pickerParam.needCrop = true
                // 设置结果回调
                pickerParam.callback = object : PickerCallback {
                    override fun onSuccess(list: ArrayList<ImageItem>) {
                        if (!isVideoType) {
                            startPreviewForPrepare()
                        }
                        if (list.isNotEmpty()) {
                            // Only the first returned image is used.
                            val imageFilePath = list[0].path
                            Logger.i(logTag, "imageFilePath: $imageFilePath")
                            if (!imageFilePath.isNullOrEmpty()) {
                                // Same offline handling as the camera branch: toast, delete the
                                // file, and stop.
                                if (!NetworkUtils.isNetworkAvailable(AppContext.get())) {
                                    ToastUtil.showToast(R.string.network_error)
                                    FileUtil.delete(imageFilePath)
                                    return
                                }
                                roomInfoView?.loadCover(imageFilePath)
                                viewModel.startLiveWithCover(imageFilePath)
                            }
                        }
                    }

                    override fun onCancel() {
                        super.onCancel()
                    }

                    override fun onPermissionDenied() {
                        super.onPermissionDenied()
                    }
                }
            }.build(activity)
        }
    }

    /**
     * Builds and attaches the view, wires the click listener and the always-on observers, then
     * picks the living or preparing layout from ZeusSession.sid.
     */
    override fun initViews() {
        Logger.i(logTag, "initViews")
        val activity = requireActivity()
        // Added only if rootView is a ViewGroup; otherwise the view exists but is not attached.
        roomInfoView = RoomInfoView(activity).also {
            (rootView as? ViewGroup)?.addView(it)
        }

        ZeusRoom.getLinkStatusLive().observe(viewLifecycleOwner) {
            onLinkStatusChanged(it)
        }

        roomInfoView?.setActionListener(object : RoomInfoView.RoomInfoClickListener {
            override fun onTabSelect(index: Int) {
                Logger.i(logTag, "onTabSelect $index")
                // The view model is told first, so the media mode that ZeusHelper resolves for
                // this index is current before the preview is toggled.
                viewModel.selectTabIndex(index)
                isVideoType = ZeusHelper.resolveMediaMode(index) == 1

                roomInfoView?.onSelectTypeChange(isVideoType)

                // For mode 1, the preview container is hidden and emptied, and the engine preview
                // is stopped and taken off the top z-order. Any other mode starts the throttled
                // preparation preview.
                if (isVideoType) {
                    // 移除掉预览的 View
                    (roomInfoView?.getPreview() as? ViewGroup)?.visibility = View.GONE
                    roomInfoView?.getPreview()?.removeAllViews()

                    ThunderManager.stopPreview(true)
                    ThunderManager.setPreviewZOrderOnTop(false)
                } else {
                    startPreviewForPrepare()
                }
            }

            override fun onRoomSelectTypeChanged(liveBzType: Int) {
                Logger.i(logTag, "onRoomSelectTypeChanged liveBzType:$liveBzType")
            }

            override fun onRoomInfoClick() {
                Logger.i(logTag, "onRoomInfoClick")
            }

            override fun onBeautyClick() {
                Logger.i(logTag, "onBeautyClick")
                showBeautyOptions()
            }

            override fun onPrepareCloseClick() {
                Logger.i(logTag, "onPrepareCloseClick")
                // Closes the room for the logged-in user's own uid.
                RoomConsole.closeRoom(AccountManager.getUid(), true)
            }

            override fun onPrepareCoverClick() {
                Logger.i(logTag, "onPrepareCoverClick")
                viewModel.selectCover()
            }

            override fun onPrepareTitleClick() {
                Logger.i(logTag, "onPrepareTitleClick")
                viewModel.editTitle()
            }

            override fun onRoomOwnerClick(uid: Long) {
                Logger.i(logTag, "onRoomOwnerClick $uid")
                // The clicked owner's uid is sent as the event's extra value before the owner card
                // opens.
                ServiceLocator.getService(IHiido::class.java)?.sendEvent("56003", "0002", uid.toString())
                zeusViewModel.showRoomOwnerInfo(uid)
            }

            override fun onRoomProtocolClick() {
                Logger.i(logTag, "onRoomProtocolClick")
                // The activity and the terms URL are passed as they are, even when either is null.
                ServiceLocator.getService(IWebViewService::class.java)?.openWebView(this@RoomInfoComponent.activity, ServiceLocator.getService(IUrlProviderService::class.java)?.getUserTermsUrl())
            }

            override fun onStartLiveClick(title: String) {
                Logger.i(logTag, "onStartLiveClick title:$title")
                // Starting live is blocked until room types have loaded. A null or empty list is
                // only logged.
                if (viewModel.roomTypesLive.value == null || viewModel.roomTypesLive.value?.isEmpty() == true) {
                    Logger.i(logTag, "roomTypes is empty return")
                    return
                }

                viewModel.startLiveWithTitle(title)
            }
        })
        // Any tap on the activity's content root hides the soft keyboard.
        activity.window?.decorView?.findViewById<ViewGroup>(android.R.id.content)?.setOnClickListener {
            onContainerClick(it)
        }
        // The always-on observers are bound to viewLifecycleOwner, so they detach when the view is
        // destroyed.
        viewModel.photoDialogLive.observe(viewLifecycleOwner) {
            onPhotoSelectDialogRequested(it)
        }
        viewModel.coverLive.observe(viewLifecycleOwner) {
            onCoverChanged(it)
        }
        viewModel.titleLive.observe(viewLifecycleOwner) {
            onTitleChanged(it)
        }

        viewModel.loadingLive.observe(viewLifecycleOwner) {
            onLoadingDialogChanged(it)
        }
        viewModel.titleBannedLive.observe(viewLifecycleOwner) {
            onTitleBannedChanged(it)
        }

        // 房主信息
        zeusViewModel.ownerInfoLive.observe(viewLifecycleOwner) {
            onOwnerInfoChanged(it)
        }

        // 频道信息变更
        zeusViewModel.channelChangedLive.observe(viewLifecycleOwner) {
            onChannelChangedInfo(it)
        }

        Logger.i(logTag, "sid ${ZeusSession.sid}")
        // A non-zero sid means a session already exists, so the living layout is shown. Zero
        // resets the preparation data and enters the prepare flow.
        if (ZeusSession.sid != 0L) {
            // 进入主播直播状态
            roomInfoView?.showLivingView()
        } else {
            viewModel.resetPrepare()

            // 准备状态
            roomInfoView?.showPrepareView()
            showPrepare()
        }

        Logger.i(logTag, "initViews end")


        roomInfoView?.let {
            // Pushes the whole view below the status bar, measured at run time.
            val statusBarHeight = DimensUtils.getStatusBarHeight(AppContext.get())
            ViewMarginUtil.setMarginTop(it, statusBarHeight)
        }
    }

    /**
     * Public entry to the prepare flow. The five preparation subscriptions are added only while
     * ZeusSession.sid is 0, but the statistics event below is sent on every call.
     */
    fun showPrepare() {
        Logger.i(logTag, "showPrepare")

        // 未开播才执行
        if (ZeusSession.sid == 0L) {
            viewModel.channelInfoLive.observe(viewLifecycleOwner) {
                onChannelInfoChanged(it)
            }
            viewModel.permissionLive.observe(viewLifecycleOwner) {
                onCheckPermissionResult(it)
            }
            viewModel.livePermissionLive.observe(viewLifecycleOwner) {
                onLivePermissionResult(it)
            }
            viewModel.roomTypesLive.observe(viewLifecycleOwner) {
                onRoomTypesChanged(it)
            }
            viewModel.selectTabLive.observe(viewLifecycleOwner) {
                onSelectTabFromRoomType(it)
            }
        }

        // Sent whether or not the prepare subscriptions were added.
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20702", "0003")
    }

    /**
     * 用于准备开播前的预览
     */
    fun startPreviewForPrepare() {
        (roomInfoView?.getPreview() as? ViewGroup)?.visibility = View.VISIBLE

        // Calls closer than 500 ms apart are dropped. For example, calls at 1000, 1300 and 1600
        // ms: the first passes, the second is dropped (300 < 500), and the third passes (600 since
        // 1000).
        if (System.currentTimeMillis() - lastPreviewTimeMillis < previewIntervalMillis) {
            return
        }
        lastPreviewTimeMillis = System.currentTimeMillis()

        // Runs in the fragment's lifecycleScope. After 300 ms it starts the preview only if the
        // media mode is then 2, and only once permissions are granted.
        lifecycleScope.launch {
            delay(300)

            if (ZeusHelper.getMediaMode() == 2) {
                checkPermissionAndStart {
                    roomInfoView?.getPreview()?.let { previewSurface ->
                        ThunderManager.startPreview(previewSurface)
                    }
                }
            }
        }
    }

    /**
     * 没开直播权限的弹框。
     *
     * @param result
     */
    fun showNoLivePermissionDialog(result: Lpfm2ClientLivepublish.PermissionResult) {
        // The raw extend string from the result is shown as the dialog's description.
        val activity = activity ?: return
        val dialog = NoLivePermissionDialog()
        dialog.setDescription(result.extend)
        dialog.show(activity)
        dialog.setOnConfirmListener(object : NoLivePermissionDialog.OnConfirmListner {
            override fun onConfirmClick(code: Int) {
                // Any other code just closes the dialog, with no further action.
                when (code) {
                    100 -> {
                        //退出当前界面
                        this@RoomInfoComponent.activity?.finish()
                    }
                    104 -> {
                        //去真人认证
                        ServiceLocator.getService(IFaceIdentifyService::class.java)
                                ?.startFaceIdentify(this@RoomInfoComponent.activity, IFaceIdentifyService.From.FEMALE_LIVE_PERMISSION)
                    }
                    107 -> {
                        //去实名认证
                        ServiceLocator.getService(ICertificationService::class.java)
                                ?.showCertification(this@RoomInfoComponent.activity)
                    }
                }
            }
        })
    }

    /**
     * Runs block only after the permission callback reports success. A missing activity, no
     * network or no login returns early without calling block; no login opens the login flow.
     */
    fun checkPermissionAndStart(needAudio: Boolean = false, block: () -> Unit) {
        Logger.i(logTag, "checkPermissionAndStart")

        val activity = activity ?: return
        if (!NetworkUtils.isNetworkAvailable(AppContext.get())) {
            ToastUtil.showToast(R.string.network_error)
            return
        } else if (!AccountManager.isLogin()) {
            ServiceLocator.getService(ILoginService::class.java)?.login(activity)
            return
        }
        val isVideo = ZeusHelper.getMediaMode() == 2
        Logger.i(logTag, "isVideo:$isVideo")

        // The registered callback and the following request use this same utility object, so the
        // callback must be registered before the request.
        val permissionDialogUtil = PermissionDialogUtil

        permissionDialogUtil.registerPermissionCallback2(activity, object : PermissionDialogUtil.Callback {
            override fun onSuccess() {
                Logger.i(logTag, "permission onSuccess")
                block.invoke()
            }

            override fun onNeverAskAgain() {
                Logger.i(logTag, "permission onNeverAskAgain")
                // Which settings dialog appears depends only on the media mode, not on which
                // permission was actually refused.
                if (isVideo) {
                    permissionDialogUtil.showCameraPermissionDialog(requireActivity())
                } else {
                    permissionDialogUtil.showAudioPermissionDialog(requireActivity())
                }
            }

            override fun onCancel() {
                Logger.i(logTag, "permission onCancel")
            }
        })

        // Video mode asks for CAMERA, plus RECORD_AUDIO when needAudio is set. Any other mode asks
        // only for RECORD_AUDIO.
        val permissions: MutableList<String> = ArrayList()
        if (isVideo) {
            permissions.add(Manifest.permission.CAMERA)
            if (needAudio) {
                permissions.add(Manifest.permission.RECORD_AUDIO)
            }
        } else {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }
        // Camera wording is used only when in video mode and the camera is not yet granted. For
        // example, video mode with the camera already granted and audio requested shows the
        // recording text.
        val isCameraPermissionRequested = isVideo && !permissionDialogUtil.checkPermission(activity, Manifest.permission.CAMERA)
        permissionDialogUtil.requestPermissionWithTips(activity, *permissions.toTypedArray(),
                titleRes = if (isCameraPermissionRequested) R.string.camera_permission_titles else R.string.recording_permission_title,
                explainRes = if (isCameraPermissionRequested) R.string.camera_permission_explain else R.string.recording_permission_explain,
                showExplain = true)
    }

    fun handleOpenLiveFailed(result: Lpfm2ClientLivepublish.PermissionResult) {
        Logger.i(logTag, "handleOpenLiveFailed $result")
        // A null extend is parsed as an empty string. If parsing yields null, the code is null and
        // the case falls to the generic dialog.
        val duration = JsonUtil.fromJson(result.extend
                ?: "", NoLivePermissionDialog.LivePermissionDuration::class.java)

        // Only 102 takes the phone-binding path; every other code, or none, gets
        // NoLivePermissionDialog.
        when (duration?.code) {
            102 -> { //未绑定手机号
                //去绑定手机号
                showBindPhoneDialog()
            }
            else -> showNoLivePermissionDialog(result)
        }
    }

    /**
     * 隐藏键盘
     */
    fun hideSoftInput(view: View) {
        val activity = activity ?: return

        // Uses the clicked view's window token with no flags, which hides the keyboard for that
        // window.
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * 展示绑定手机号弹框
     */
    fun showBindPhoneDialog() {
        // Shown only while attached. The dialog's display statistic is sent right after it is
        // shown, cancel reports 2, and confirm reports 1.
        activity?.let {
            CommonDialog.Builder()
                    .title(DrawableUtil.getString(R.string.one_key_bind_title_broad_cast))
                    .cancelText(DrawableUtil.getString(R.string.login_userinfo_return_btn_cancel))
                    .confirmText(DrawableUtil.getString(R.string.bangdingshoujihao_go))
                    .cancelListener(object : CommonDialog.Builder.OnCancelListener {
                        override fun onCancel() {
                            prepareStatUtil.report(2)
                        }
                    }).confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                        override fun onConfirm() {
                            prepareStatUtil.report(1)
                            // Opens the account screen with mode 1 on the activity captured when
                            // the dialog was built.
                            ServiceLocator.getService(IAccountService::class.java)?.showAccountLogin(it, 1)
                        }
                    }).build().show(it)
            prepareStatUtil.show()
        }
        Logger.i(logTag, "initViews")
    }

    /**
     * 显示美颜操作弹框
     */
    private fun showBeautyOptions() {
        val activity = activity ?: return

        // Bottom sheet with two entries: the beauty panel and the sticker panel, which is also
        // gated on video support.
        CommonBottomDialog.Builder(activity)
                .addItem(activity.getString(R.string.beauty_setting)) {
                    openBeautyFragment(activity)
                }
                .addItem(activity.getString(R.string.sticker_setting)) {
                    showStickerFragment(activity)
                }
                .build().show()
    }

    /**
     * Does nothing when the beauty service or its beautyApi is absent.
     */
    private fun openBeautyFragment(activity: FragmentActivity) {
        val beautyService = ServiceLocator.getService(IVideoBeautyService::class.java)
        beautyService?.beautyApi?.showBeautyFragment(activity)
    }

    /**
     * 显示选择图库或拍照页面
     */
    private fun showPhotoSelectDialog() {
        val activity = activity ?: return

        // Camera passes true and album passes false to openImageSelector. Both choices stop the
        // preview until a pick succeeds.
        CommonBottomDialog.Builder(activity)
                .addButton(ButtonItem(DrawableUtil.getString(R.string.login_take_photo)) {
                    this@RoomInfoComponent.openImageSelector(true)
                })
                .addButton(ButtonItem(DrawableUtil.getString(R.string.login_album)) {
                    this@RoomInfoComponent.openImageSelector(false)
                })
                .build().show()
    }
}
