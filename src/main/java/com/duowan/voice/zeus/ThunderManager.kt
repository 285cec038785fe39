/*
 * Wraps one shared ThunderEngine to join and leave rooms, publish local audio, video and an RTMP
 * stream, and show the local camera preview in a caller-supplied ViewGroup. Engine callbacks
 * arrive through thunderThunderEventHandler on the main looper, drive the liveStatus state (Idle
 * to JoinRoom to InRoom, and back to Idle), answer the pending join callback, fan out to the
 * handlers in thunderHandlers and emit on two shared flows. Most public methods call ensureInit
 * first, so the engine is created lazily. The preview view and its container are shared state that
 * startPreview, switchLocalVideoContainer, stopPublishStream and destroyView move or clear, partly
 * inside coroutines on the main dispatcher.
 */
package com.duowan.voice.zeus

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.duowan.voice.zeus.LiveStatus.IdleStatus
import com.duowan.voice.zeus.LiveStatus.InRoomStatus
import com.duowan.voice.zeus.LiveStatus.JoinRoomStatus
import com.duowan.voice.zeus.manager.AreaViewModel
import com.duowan.voice.zeus.manager.ThunderEngineWrapper
import com.duowan.voice.zeus.thunder.LiveSdkManager
import com.duowan.voice.zeus.thunder.ThunderEventHandlerAdapter
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.store.IMediaStore
import com.dorvarex.girgir.videobeauty.IVideoBeautyService
import com.thunder.livesdk.ThunderEngine
import com.thunder.livesdk.ThunderEventHandler
import com.thunder.livesdk.ThunderVideoCanvas
import com.thunder.livesdk.video.IVideoCaptureObserver
import com.thunder.livesdk.video.ThunderPreviewView
import com.yy.mediaframework.gpuimage.custom.IGPUProcess
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import log.Logger
import service.ServiceLocator
import tv.athena.live.component.videoeffect.IVideoEffectService
import tv.athena.livesdk.LiveSdk
import tv.athena.live.api.videoarea.VideoAreaManager
import account.AccountManager

@SuppressLint("StaticFieldLeak")
object ThunderManager {

    private const val TAG = "ThunderManager"
    /**
     * Null until init runs; most engine calls below use safe calls, so before init they do
     * nothing.
     */
    var engine: ThunderEngine? = null
    /**
     * Created once, in the same init call as engine, and wraps that engine.
     */
    var engineWrapper: ThunderEngineWrapper? = null
        private set

    /**
     * Set to JoinRoomStatus by joinRoom, to InRoomStatus by onJoinRoomSuccess, and back to
     * IdleStatus by onError, onLeaveRoom, leaveRoom, or a rejoin while already in a room.
     */
    private var liveStatus: LiveStatus = IdleStatus

    /**
     * The pending join result listener; notifyJoinRoomResult and leaveRoom clear it, but a
     * successful join leaves it set.
     */
    private var joinRoomCallback: IJoinRoomCallback? = null
    private var previewView: ThunderPreviewView? = null
    /**
     * The ViewGroup that holds previewView; startPreview compares against it to skip a repeated
     * call for the same container.
     */
    var previewContainer: ViewGroup? = null
        private set
    val areaViewModel by lazy { AreaViewModel() }
    val mainScope by lazy { CoroutineScope(Dispatchers.Main) }

    /**
     * The stream URL last added by startPublishRtmp, kept so removeRtmpUrl can remove the same
     * one; empty once removed.
     */
    private var rtmpUrl: String = ""

    /**
     * Set to true by both the success and failure join paths and never reset here.
     */
    var joinRoomReported = false

    /**
     * Passed to ThunderEngine.createWithLoop with the main looper, so these callbacks run on the
     * main thread and may touch views and liveStatus without locking.
     */
    val thunderThunderEventHandler = object : ThunderEventHandlerAdapter() {

        override fun onError(errorCode: Int) {
            super.onError(errorCode)
            Logger.info(TAG, "onError $errorCode")
            // Only a join still in progress is failed; an error while idle or in a room just
            // resets the status.
            if (liveStatus == JoinRoomStatus) {
                notifyJoinRoomResult(errorCode)
            }
            liveStatus = IdleStatus
        }

        override fun onJoinRoomSuccess(sid: String, uid: String, elapsed: Int) {
            // The pending callback gets 0 only for the first success after joinRoom; a later
            // success while already InRoomStatus still updates the status and emits on
            // joinRoomFlow.
            if (liveStatus == JoinRoomStatus) {
                onRoomJoined(sid, uid)
            }
            Logger.info(TAG, "onJoinRoomSuccess, uid = $uid, room = $sid $liveStatus")
            liveStatus = InRoomStatus
            onJoinRoomSuccessFlow(sid, uid)
        }

        override fun onLeaveRoom(stats: ThunderEventHandler.RoomStats?) {
            Logger.info(TAG, "onLeaveRoom status = $stats")
            liveStatus = IdleStatus
            super.onLeaveRoom(stats)
        }

        override fun onNetworkQuality(uid: String?, txQuality: Int, rxQuality: Int) {
            super.onNetworkQuality(uid, txQuality, rxQuality)
            Logger.debug("ThunderXManager", "onNetworkQuality [txQuality : $txQuality] [rxQuality : $rxQuality]")
            ZeusHelper.onNetworkQuality(uid, txQuality, rxQuality)
        }

        override fun onFirstLocalAudioFrameSent(elapsed: Int) {
            Logger.info(TAG, "onFirstLocalAudioFrameSent, elapsed = $elapsed")

        }

        override fun onFirstLocalVideoFrameSent(elapsed: Int) {
            Logger.info(TAG, "onFirstLocalVideoFrameSent, elapsed = $elapsed")
        }

        // Remote audio and video events go to every registered handler, in the order they were
        // added.
        override fun onRemoteAudioPlay(uid: String?, elapsed: Int) {
            Logger.info(TAG, "onRemoteAudioPlay, uid = $uid, elapsed = $elapsed.")
            thunderHandlers.forEach {
                it.onRemoteAudioPlay(uid, elapsed)
            }
        }

        override fun onRemoteAudioStopped(uid: String, stop: Boolean) {
            Logger.info(TAG, "onRemoteAudioStopped, uid = $uid, stop = $stop")
            thunderHandlers.forEach {
                it.onRemoteAudioStopped(uid, stop)
            }
        }

        // Also emits the uid on remoteVideoPlayFlow before the registered handlers are called.
        override fun onRemoteVideoPlay(uid: String, width: Int, height: Int, elapsed: Int) {
            Logger.info(TAG, "onRemoteVideoPlay uid = $uid width = $width height = $height elapsed = $elapsed")
            onRemoteVideoPlayFlow(uid)
            thunderHandlers.forEach {
                it.onRemoteVideoPlay(uid, width, height, elapsed)
            }
        }


        override fun onRemoteVideoStopped(uid: String, stop: Boolean) {
            Logger.info(TAG, "onRemoteVideoStopped, uid = $uid, stop = $stop")
            thunderHandlers.forEach {
                it.onRemoteVideoStopped(uid, stop)
            }
        }

        override fun onUserJoined(uid: String, elapsed: Int) {
            Logger.info(TAG, "onUserJoined, uid = $uid, elapsed = $elapsed")
        }

        override fun onUserOffline(uid: String, reason: Int) {
            Logger.info(TAG, "onUserOffline, uid = $uid, reason = $reason")
        }

        override fun onVideoSizeChanged(uid: String, width: Int, height: Int, rotation: Int) {
            Logger.info(TAG, "onVideoSizeChanged uid = $uid")
        }

    }

    /**
     * Plain list with no locking; addThunderHandler keeps each handler in it at most once.
     */
    private val thunderHandlers = mutableListOf<ThunderEventHandler>()

    /**
     * No replay and no buffer: emit waits for current collectors, and a value emitted while none
     * are collecting is lost.
     */
    private val joinRoomMutableFlow = MutableSharedFlow<Pair<String, String>>()
    val joinRoomFlow: SharedFlow<Pair<String, String>> = joinRoomMutableFlow

    private val remoteVideoPlayMutableFlow = MutableSharedFlow<String>()
    val remoteVideoPlayFlow: SharedFlow<String> = remoteVideoPlayMutableFlow

    /**
     * Synchronized so concurrent callers create the engine only once; later calls with other ids
     * are ignored while an engine exists.
     */
    @Synchronized
    fun init(context: Context, appid: String, signalingAppId: Long) {
        if (engine == null) {
            Logger.info(TAG, "init start appid=$appid $signalingAppId")
            engine = ThunderEngine.createWithLoop(context, appid, signalingAppId,
                    thunderThunderEventHandler, Looper.getMainLooper())
            areaViewModel.bindEngine(engine)
            engineWrapper = ThunderEngineWrapper(engine!!)
        }
    }

    /**
     * Removing before adding moves an already present handler to the end instead of adding it
     * twice.
     */
    fun addThunderHandler(handler: ThunderEventHandler) {
        Logger.debug(TAG, "addThunderHandler:$handler")
        thunderHandlers.remove(handler)
        thunderHandlers.add(handler)
    }

    /**
     * True only after onJoinRoomSuccess and before any error or leave; false while a join is still
     * pending.
     */
    fun hasJoinRoom(): Boolean {
        Logger.info(TAG, "hasJoinRoom liveStatus ${liveStatus::class.java.simpleName}.")
        return liveStatus == InRoomStatus
    }

    fun leaveRoom(sid: Long) {
        Logger.info(TAG, "leaveRoom_:$sid")
        LiveSdk.heartBeatRepo.stopHeartBeat()
        // The also block runs whatever LiveSdkManager.leaveRoom returns, tearing down views,
        // status, engine room state, the area model and the room data.
        LiveSdkManager.leaveRoom(sid)
            .also {
                joinRoomCallback = null
                destroyView()
                liveStatus = IdleStatus
                engine?.run {
                    setAudioSourceType(2)
                    switchFrontCamera(true)
                    leaveRoom()
                }
                // Main.immediate runs the reset at once when already on the main thread, otherwise
                // it is posted there.
                mainScope.launch(Dispatchers.Main.immediate) {
                    areaViewModel.reset()
                }
                ZeusRoom.resetRoom()
                ServiceLocator.find(IVideoEffectService::class.java)?.deInit()
            }
    }

    private fun onRoomJoined(sid: String, uid: String) {
        joinRoomReported = true
        joinRoomCallback?.onResult(0)
    }

    /**
     * Mutes both local streams, stops the heartbeat publish, stops the preview and withdraws the
     * RTMP URL.
     */
    fun stopPublishStream() {
        Logger.info(TAG, "stopPublishStream")

        engine?.run {
            stopLocalAudioStream(true)
            stopLocalVideoStream(true)
        }

        LiveSdk.heartBeatRepo.run {
            stopPublish()
            resetPublish()
        }

        stopPreview()
        removeRtmpUrl()

        // Clearing the container lets a later startPreview with the same ViewGroup run instead of
        // returning early.
        previewContainer = null
    }

    /**
     * The stream flags below apply only if the engine exists, but the RTMP URL and heartbeat steps
     * run in every case.
     */
    fun startPublishStream(mediaType: Int, sid: Long, uid: Long, rtmpUrl: String? = null, audioStatus: Int? = 0) {
        Logger.info(TAG, "startPublishStream mediaType=$mediaType")
        engine?.let {
            Logger.info(TAG, "startPublishStream,$mediaType")
            // Only mediaType 1 reads this; for example mediaType 1 with audioStatus 1 mutes both
            // streams, with the default 0 it sends audio only.
            val useLocalSilence = audioStatus == 1
            // 0: audio and video, 1: audio only (none when silent), 2: video only, else: none
            when (mediaType) {
                1 -> {
                    if (useLocalSilence) {
                        it.stopLocalAudioStream(true)
                        it.stopLocalVideoStream(true)
                    } else {
                        it.stopLocalAudioStream(false)
                        it.stopLocalVideoStream(true)
                    }
                }

                2 -> {
                    it.stopLocalVideoStream(false)
                    it.stopLocalAudioStream(true)
                }

                0 -> {
                    it.stopLocalAudioStream(false)
                    it.stopLocalVideoStream(false)
                }

                else -> {
                    it.stopLocalAudioStream(true)
                    it.stopLocalVideoStream(true)
                }
            }
        }
        // A null or blank URL adds nothing.
        startPublishRtmp(rtmpUrl)
        LiveSdk.heartBeatRepo.run {
            updateStreamInfo(sid.toString(), ZeusRoom.businessType.value, LiveSdkManager.getCurrentUid().toString(), uid.toString())
            startHeartBeat(sid.toString(), ZeusRoom.businessType.value, 0L)
        }
    }

    /**
     * ViewGroup changes happen in a coroutine on the main dispatcher, so the caller returns before
     * the preview is attached.
     */
    fun startPreview(viewGroup: ViewGroup?, onTop: Boolean = true) {
        Logger.info(TAG, "startPreview viewGroup=$viewGroup")
        ensureInit()
        // Compared with the container as it is now; the launched block below sets the new one
        // later.
        if(viewGroup == previewContainer) return
        mainScope.launch {
            val uid = AccountManager.getUid()
            val view = IntArray(2)
            viewGroup?.getLocationInWindow(view)
            Logger.info(TAG, "startPreview uid = $uid [vg : $viewGroup] view.x=${view[0]} view.y=${view[1]} ${previewView == null} isShown:${viewGroup?.isShown}")
            // The view is created once from the top activity and reused, detached from its old
            // parent, on later calls.
            previewView = if (previewView == null) {
                ThunderPreviewView(ActivityTracker.topActivity)
            } else {
                (previewView!!.parent as? ViewGroup)?.run { removeAllViews() }
                previewView
            }
            ThunderVideoCanvas(previewView, 2, AccountManager.getUid().toString()).also {
                startLocalPreview(it)
                val canvasView = it.mView as ThunderPreviewView
                // Both the old and the new container are emptied so the preview view is the only
                // child of the new one.
                previewContainer?.run { removeAllViews() }
                viewGroup?.run {
                    removeAllViews()
                }
                previewContainer = viewGroup
                previewContainer?.addView(canvasView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                // Runs after previewView is set above, so the z-order reaches the newly attached
                // surface.
                setPreviewZOrderOnTop(onTop)
                ServiceLocator.find(IVideoEffectService::class.java)?.register()
                ServiceLocator.find(IVideoBeautyService::class.java)?.setEffectRenderLocalDataWhenStartPreview()
            }
        }
    }

    /**
     * Moves the existing preview view into another container without restarting capture or
     * preview; a null group only detaches it.
     */
    fun switchLocalVideoContainer(viewGroup: ViewGroup?) {
        val uid = AccountManager.getUid()
        Logger.info(TAG, "switchLocalVideoContainer uid=$uid viewgroup=$viewGroup")
        val view = previewView
        // Without a preview view there is nothing to move, so the container is left as it was.
        view ?: let {
            Logger.info(TAG, "Invalid preview")
            return
        }
        view.parent?.let {
            (it as ViewGroup).removeView(view)
        }
        previewContainer?.run {
            removeAllViews()
        }

        viewGroup?.run {
            removeAllViews()
        }
        previewContainer = viewGroup
        viewGroup?.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    /**
     * Stops capture output and preview; the views stay attached, and the container reference is
     * dropped only when shouldCleanup is true.
     */
    fun stopPreview(shouldCleanup: Boolean = false) {
        Logger.info(TAG, "stopPreview")
        if (shouldCleanup) {
            previewContainer = null
        }
        engine?.run {
            stopLocalVideoStream(true)
            stopVideoPreview()
        }
        ServiceLocator.find(IVideoEffectService::class.java)?.unRegister()
    }

    /**
     * Capture is enabled and the canvas bound before startVideoPreview is called; its result is
     * only logged.
     */
    private fun startLocalPreview(canvas: ThunderVideoCanvas) {
        engine?.enableLocalVideoCapture(true)
        engine?.setLocalVideoCanvas(canvas)
        val startVideoPreview = engine?.startVideoPreview()
        Logger.info(TAG, "startVideoPreview [preiviewStatus : $startVideoPreview]")
        engine?.setLocalVideoMirrorMode(1)
    }


    /**
     * Fills the callback that the event handler or notifyJoinRoomResult later answers.
     */
    private fun joinRoom(token: String, sid: Long, uid: Long, iJoinRoomCallback: IJoinRoomCallback) {
        Logger.info(TAG, "joinRoom sid=$sid uid=$uid")
        ensureInit()
        joinRoomCallback = iJoinRoomCallback
        // Leaving an occupied room first means the next success is for the new room while the
        // status is JoinRoomStatus.
        if (liveStatus == InRoomStatus) {
            liveStatus = IdleStatus
            engine?.leaveRoom()
        }

        liveStatus = JoinRoomStatus
        // All remote audio and video are muted before the join.
        engine?.stopAllRemoteAudioStreams(true)
        engine?.stopAllRemoteVideoStreams(true)
        val res = engine?.joinRoom(token.toByteArray(), sid.toString(), uid.toString())
        // A null result (no engine) is reported as -1; any nonzero code fails at once without
        // waiting for an engine event.
        if (res != 0) {
            notifyJoinRoomResult(res ?: -1)
        } else {
            ServiceLocator.find(IMediaStore::class.java)?.run {
                dispatchEnterRoom(sid)
            }
            ZeusRoom.resetVolume()
        }
        Logger.info(TAG, "call joinRoom = $sid ret=$res")
    }

    /**
     * Bridges the callback join to a suspend call that returns 0 on success or the failure code.
     */
    suspend fun joinRoom(token: String, sid: Long, uid: Long): Int? {
        // 10 × 1000 = 10000 ms; if no result arrives in time withTimeout throws a
        // TimeoutCancellationException to the caller.
        return withTimeout(10 * TimeUnit.SECONDS.toMillis(1)) {
            suspendCancellableCoroutine { cont ->
                joinRoom(token, sid, uid, object : IJoinRoomCallback {
                    override fun onResult(result: Int) {
                        cont.resume(result)
                    }
                })
            }
        }

    }


    /**
     * Answers the pending callback at most once, since it is cleared right after.
     */
    private fun notifyJoinRoomResult(errorCode: Int) {
        joinRoomReported = true
        // A failure never reports 0: onError with code 0 is sent as -1, while code 1001 stays
        // 1001.
        joinRoomCallback?.onResult(if (errorCode == 0) -1 else errorCode)
        joinRoomCallback = null
    }

    /**
     * Stores the URL even when the engine is null, so a later removeRtmpUrl passes it along.
     */
    fun startPublishRtmp(url: String?) {
        url?.let {
            if (it.isNotBlank()) {
                val addPublishOriginStreamUrl = engine?.addPublishOriginStreamUrl(it)
                rtmpUrl = it
                try {
                    // Case-sensitive replace of every "rtmp" with "http" and every "push" with
                    // "pull", plus ".m3u8"; the result is only logged.
                    val playUrl = it.replace("rtmp", "http", false).replace("push", "pull", false) + ".m3u8"
                    Logger.info(TAG, "startPublishRtmpUrl $addPublishOriginStreamUrl $it playUrl=$playUrl")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Runs also when no URL is stored, passing the empty string to the engine.
     */
    fun removeRtmpUrl() {
        val removePublishOriginStreamUrl = engine?.removePublishOriginStreamUrl(rtmpUrl)
        Logger.info(TAG, "removeRtmpUrl $removePublishOriginStreamUrl $rtmpUrl")
        rtmpUrl = ""
    }

    /**
     * Passes the bytes straight to the engine; no effect before init.
     */
    fun updateToken(bytes: ByteArray?) {
        Logger.info(TAG, "updateToken")
        engine?.updateToken(bytes)
    }

    /**
     * Clears the container and detaches and drops previewView, so the next startPreview builds a
     * new view.
     */
    private fun destroyView() {
        Logger.info(TAG, "destroyView")
        // Main.immediate runs the teardown at once when leaveRoom is called on the main thread.
        mainScope.launch(Dispatchers.Main.immediate) {
            previewContainer?.run {
                removeAllViews()
                previewContainer = null
            }
            previewView?.run {
                if (parent != null) {
                    (parent as? ViewGroup)?.removeView(this)
                }
                previewView = null
            }
        }
    }

    /**
     * Applies the same flag to both setZOrderOnTop and setZOrderMediaOverlay; does nothing without
     * a preview view or its surface.
     */
    fun setPreviewZOrderOnTop(onTop: Boolean) {
        Logger.info(TAG, "setPreviewZOrderOnTop onTop=$onTop")
        previewView?.run {
            surfaceView?.setZOrderOnTop(onTop)
            surfaceView?.setZOrderMediaOverlay(onTop)
        }
    }


    /**
     * Both observer registrations create the engine first so they are not lost.
     */
    fun registerVideoCaptureTextureObserver(process: IGPUProcess?) {
        ensureInit()
        engine?.registerVideoCaptureTextureObserver(process)
    }

    fun registerVideoCaptureFrameObserver(process: IVideoCaptureObserver?) {
        ensureInit()
        engine?.registerVideoCaptureFrameObserver(process)

    }

    /**
     * 0 to 400 inclusive enables the loudspeaker at that volume, e.g. 150; anything else, such as
     * -1 or 401, disables it.
     */
    fun setLoudspeaker(loudSpeakerVol: Int) {
        Logger.info(TAG, "setLoudspeaker $loudSpeakerVol")
        if (loudSpeakerVol in 0..400) {
            engine?.enableLoudspeaker(true)
            engine?.setLoudSpeakerVolume(loudSpeakerVol)
        } else {
            engine?.enableLoudspeaker(false)
        }
    }

    /**
     * Has effect only while engine is null; passes the current uid as the appid and 0 as the
     * signaling id.
     */
    private fun ensureInit() {
        init(ActivityTracker.context, LiveSdkManager.getCurrentUid().toString(), 0)
    }

    /**
     * Removing a handler that was never added does nothing.
     */
    fun removeThunderHandler(thunderEventHandler: ThunderEventHandler) {
        thunderHandlers.remove(thunderEventHandler)
    }

    /**
     * A null uid emits nothing; otherwise the emit runs in a main-scope coroutine so the callback
     * does not wait for collectors.
     */
    fun onRemoteVideoPlayFlow(uid: String?) {
        uid?.let {
            mainScope.launch {
                remoteVideoPlayMutableFlow.emit(it)
            }
        }
    }

    /**
     * Emits the pair as (sid, uid) from a main-scope coroutine.
     */
    fun onJoinRoomSuccessFlow(sid: String, uid: String) {
        mainScope.launch {
            joinRoomMutableFlow.emit(sid to uid)
        }
    }

    /**
     * Built on first use by videoManager.
     */
    private val videoArea by lazy { VideoAreaManager() }

    /**
     * Same value as the engine property, null before init.
     */
    fun engine() = engine

    fun videoManager() = videoArea

    /** Where the local preview is shown. */
    fun previewView() = previewContainer

    /** A remote user's video began to play. */
    fun streamEventFlow() = remoteVideoPlayFlow

    /** The seats changed. */
    fun micInfoFlow() = ZeusRoom.seatUpdateFlow()
}
