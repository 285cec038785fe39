/*
 * Shows an ongoing video chat as a floating window after its activity is closed, and keeps that
 * window in step with the link, revenue, camera and face-mask data sources through
 * forever-observers. minimize(context) checks the overlay permission first; if it is missing, it
 * offers the system settings screen and stops there. Otherwise it finishes the chat activity,
 * builds a MinimizeView on the activity that FloatWindowManager holds, registers the observers and
 * wires the close and restore buttons. The observers are fields, so removeObservers detaches the
 * same instances that minimize registered. A link END while minimized shows the end dialog and
 * releases the DataSourceManager.
 */
package com.duowan.voice.videochat.minimize

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.duowan.voice.room.exitminimize.ExitMinimizeDataSource
import com.duowan.voice.videochat.VideoChatActivity
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.base.AbsDataSource
import com.duowan.voice.videochat.base.DataSourceManager
import com.duowan.voice.videochat.event.VCCancelInviteEvent
import com.duowan.voice.videochat.facemask.IFaceMaskDS
import com.duowan.voice.videochat.link.ILinkDS
import com.duowan.voice.videochat.minimize.view.MinimizeView
import com.duowan.voice.videochat.revenue.IRevenueDS
import com.dorvarex.girgir.commonresource.R
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.widget.FloatWindowManager
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.widget.RadiusFrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.util.AppInfo

class MinimizeDataSource: AbsDataSource(), IMinimizeDS {
    private val tag = "MinimizeDataSource"

    private var minimizeView: MinimizeView? = null
    /**
     * On END, while minimized, shows the end dialog and releases everything; the observers are
     * removed on END in any case. The view is still updated afterwards for every non-null status,
     * END included.
     */
    private val linkStatusObserver = Observer<LinkStatus> {
        it ?: return@Observer
        when(it) {
            LinkStatus.END -> {
                Logger.i(tag, "linkStatusObserver end isMinimize:${isMinimize()}")
                if (isMinimize()) {
                    showEndDialogAndRelease()
                }
                removeObservers()
            }
            else -> {}
        }
        minimizeView?.updateByLinkStatus(it, isVideoChat()?:false, isCaller()?:false)
    }

    override fun minimize() {

    }

    /**
     * Derived only from minimizeView; releaseView nulls it, while showEndDialogAndRelease and
     * closeLinkWhenInMinimizeByOuter only clear its children and leave the field set.
     */
    override fun isMinimize(): Boolean = minimizeView != null

    override fun minimize(context: Context) {
        Logger.i(tag, "minimize $context")
        // The runtime overlay check exists only from API 23; on older systems the flow goes
        // straight on to building the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Logger.i(tag, "show draw overlay permission dialog")
            CommonDialog.Builder()
                .title("浮窗权限未获取")
                .content("你的手机没有授权有爱获得浮窗权限，视频通话最小化不能正常使用")
                .confirmText("去开启")
                .cancelText("晚点再说")
                .cancelOnTouchOutside(false)
                .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                    override fun onConfirm() {
                        Logger.i(tag, "onConfirm $context")
                        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                        // The package URI opens the settings page for this app; nothing is
                        // launched unless the context is a FragmentActivity.
                        intent.data = Uri.parse("package:" + AppInfo.packageName)
                        (context as? FragmentActivity)?.startActivityForResult(intent, 10001)
                    }
                })
                .build()
                .show(context)
            // No window is created here, so minimize must be called again once the permission is
            // granted.
            return
        }
        DataSourceManager.instance.prepareMinimize()
        (context as? FragmentActivity)?.finish()
        // The host comes from FloatWindowManager, not the passed context, which has just been
        // finished; if it is null or dying, nothing is shown and isMinimize stays false.
        val mainContext = getMinimizeActivity()
        mainContext?.let {
            Logger.i(tag, "minimize initView $mainContext")
            minimizeView = MinimizeView(mainContext).apply {
                updateSize(isVideoChat()?:false)
            }
            FloatWindowManager.instance.show(minimizeView)
            getDataSource(ILinkDS::class.java)?.let {
                it.linkStatusLiveData.observeForever(linkStatusObserver)
                minimizeView?.updateByLinkStatus(it.linkStatusLiveData?.value, isVideoChat()?:false, isCaller()?:false)
                // The remote video is drawn into the floating view's rfl_video container.
                it.addRemoteVideoStream(minimizeView?.findViewById<RadiusFrameLayout>(com.duowan.voice.videochat.R.id.rfl_video))
            }
            getDataSource(IRevenueDS::class.java)?.let {
                it.startLiveTimeData?.observeForever(startLiveTimeObserver)
            }
            getDataSource(ILinkDS::class.java)?.let {
                it.targetUserCameraOpenData?.let {
                    it.observeForever(cameraStatusObserver)
                    // Camera state only matters for video chats; voice chats keep the view's
                    // default.
                    if (isVideoChat() == true) {
                        minimizeView?.updateCameraStatus(it.value == true)
                    }
                }
            }

            getDataSource(IFaceMaskDS::class.java)?.let {
                it.showFaceMaskCoverData?.observeForever(faceMaskCoverObserver)
            }

            // While LIVING, asks for confirmation on the top activity before stopChat. In any
            // other state stopChat runs at once, and in PRE the invite is also withdrawn: the
            // caller cancels it and the callee refuses it.
            minimizeView?.findViewById<ImageView>(com.duowan.voice.videochat.R.id.iv_close)?.setOnClickListener {
                Logger.i(tag, "minimizeView?.iv_close click")
                val linkStatus = getDataSource(ILinkDS::class.java)?.linkStatusLiveData?.value
                if (linkStatus == LinkStatus.LIVING) {
                    CommonDialog.Builder()
                        .content(DrawableUtil.getString(R.string.call_quittheroom))
                        .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                            override fun onConfirm() {
                                getDataSource(ILinkDS::class.java)?.stopChat(fromAnchor = false)
                            }

                        })
                        .build()
                        .show(ActivityTracker.topActivity)
                } else {
                    if (LinkStatus.PRE == getDataSource(ILinkDS::class.java)?.linkStatusLiveData?.value) {
                        if (isCaller() == true) {
                            // launch returns at once and the coroutine is dispatched later, so
                            // stopChat below is called before cancelInvite starts.
                            CoroutineScope(Dispatchers.Main).launch {
                                getDataSource(ILinkDS::class.java)?.cancelInvite(true)
                            }
                        } else {
                            getDataSource(ILinkDS::class.java)?.refuseInvite()
                        }
                    }
                    getDataSource(ILinkDS::class.java)?.stopChat(fromAnchor = false)
                }
            }
            // Restore: releaseView detaches the observers and nulls the view, then the window is
            // hidden and VideoChatActivity reopens with the stored chatParams; without params the
            // window is just hidden.
            minimizeView?.findViewById<CardView>(com.duowan.voice.videochat.R.id.cv_minimize)?.setOnClickListener {
                releaseView()
                ExitMinimizeDataSource.Enable = false
                FloatWindowManager.instance.hide()
                DataSourceManager.instance.chatParams?.let {
                    VideoChatActivity.start(it, true)
                }
            }
            Logger.i(tag, "minimize showFloatWindow")
        }
    }

    /**
     * Used when something outside the window ends the call; it does not remove the observers or
     * null minimizeView.
     */
    override fun closeLinkWhenInMinimizeByOuter() {
        Logger.i(tag, "closeLinkWhenInMinimizeByOuter")
        getDataSource(ILinkDS::class.java)?.stopChat(fromAnchor = false)
        FloatWindowManager.instance.hide()
        minimizeView?.removeAllViews()
        DataSourceManager.instance.release()
    }

    private fun showEndDialogAndRelease() {
        Logger.i(tag, "showResultDialogThenRemoveDataAndView hasConnected ${getDataSource(ILinkDS::class.java)?.hasConnected()}")
        // The summary dialog appears only if the link ever connected; when the link source is
        // missing, isIncome and isPayer fall back to false and connectId to 0.
        if (getDataSource(ILinkDS::class.java)?.hasConnected() == true) {
            val isIncome = getLinkDS()?.isIncome ?: false
            val isPayer = getLinkDS()?.isPayer ?: false
            val connectId = getLinkDS()?.linkConnectId ?: 0L
            ServiceLocator.getService(IVideoChatService::class.java)?.showVCEndDialog(getVideoChatParams(), getCallStatusData().value, getEndDialogSource(), isPayer, isIncome, connectId)
        }
        FloatWindowManager.instance.hide()
        minimizeView?.removeAllViews()
        DataSourceManager.instance.release()
    }

    private fun releaseView() {
        removeObservers()
        minimizeView = null
    }

    /**
     * The hard cast requires FloatWindowManager's context to be a FragmentActivity; a finishing or
     * destroyed one yields null.
     */
    private fun getMinimizeActivity(): FragmentActivity? {
        Logger.i(tag, "getActivityForMinimize ${FloatWindowManager.instance.getContext()}")
        val context = FloatWindowManager.instance.getContext()
        var result: FragmentActivity? = null
        if (context != null) {
            val fragmentActivity = context as FragmentActivity
            if (!fragmentActivity.isFinishing && !fragmentActivity.isDestroyed) {
                Logger.i(tag, "return active activity:$context")
                result = fragmentActivity
            } else {
                Logger.i(tag, "return null")
            }
        }
        return result
    }

    /**
     * Each data source is looked up again, and any that is gone is skipped, so calling this twice
     * is harmless.
     */
    private fun removeObservers() {
        Logger.i(tag, "removeObservers $linkStatusObserver")
        getDataSource(ILinkDS::class.java)?.let {
            it.linkStatusLiveData?.removeObserver(linkStatusObserver)
        }
        getDataSource(IRevenueDS::class.java)?.let {
            it.startLiveTimeData?.removeObserver(startLiveTimeObserver)
        }
        getDataSource(ILinkDS::class.java)?.let {
            it.targetUserCameraOpenData?.removeObserver(cameraStatusObserver)
        }
        getDataSource(IFaceMaskDS::class.java)?.let {
            it.showFaceMaskCoverData?.removeObserver(faceMaskCoverObserver)
        }
    }

    /**
     * A cancel-invite event reuses the close button's logic by simulating a click; it does nothing
     * when no floating view exists.
     */
    @MessageBinding
    fun cancel(event: VCCancelInviteEvent) {
        minimizeView?.findViewById<ImageView>(com.duowan.voice.videochat.R.id.iv_close)?.performClick()
    }

    /**
     * Null times are ignored; the view formats the start time differently for video and voice.
     */
    private val startLiveTimeObserver: Observer<Long> = Observer {
        it ?: return@Observer
        minimizeView?.updateStartLiveTime(it, isVideoChat()?:false)
    }

    /**
     * Like the camera handling in minimize, updates apply only to video chats.
     */
    private val cameraStatusObserver = Observer<Boolean?> {
        it?: return@Observer
        if (isVideoChat()?:false) {
            minimizeView?.updateCameraStatus(it)
        }
    }

    /**
     * The mask cover is updated only when the target user's gender field is 0; other values leave
     * it untouched.
     */
    private val faceMaskCoverObserver = Observer<Boolean> { display ->
        display ?: return@Observer
        val targetUserInfo = getUserInfo()
        if (targetUserInfo?.gender == 0) {
            Logger.d(tag, "showFaceMaskCoverObserver updateMaskCoverStatus $display")
            minimizeView?.updateMaskCoverStatus(display)
        }
    }

    companion object
}
