package com.duowan.voice.videochat.link

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import account.AccountManager
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.IIMChatService
import com.duowan.voice.chat.base.DataSourceManager
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.api.VideoChatFrom
import com.duowan.voice.videochat.api.VoiceVideoChatEndEvent
import com.duowan.voice.videochat.link.civilization.CivilizationHelper
import com.duowan.voice.videochat.minimize.IMinimizeDS
import com.duowan.voice.zeus.ThunderManager
import com.girgir.proto.nano.GirgirUser
import com.lorranex.turnover.gift.bean.GiftInfo
import com.thunder.livesdk.IThunderMediaExtraInfoCallback
import gender.GenderHelper
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import tv.athena.core.sly.Sly
import tv.athena.livesdk.Ko
import tv.athena.livesdk.repo.HeartBeatRepo

/**
 * One 1v1 call as both of its sides see it: [isCall] on the caller's side. Each step goes to the server
 * (LinkRepository), which pushes it to the other side ([onPeerStep]); the media is the Thunder engine
 * in room [sid]. The call screen's components observe its LiveData.
 */
class LinkDataSource(
    val isCall: Boolean,
    val targetUid: Long,
    val businessType: BusinessType,
    val from: VideoChatFrom,
    var sid: Long = 0L,
    private val inviteExtend: String? = null
) : ILinkDS {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val coroutineScope get() = scope

    /** The face-mask entry's calls have source uid 2; every other call 0. */
    val sourceUid: Int = if (from == VideoChatFrom.INVITE_FROM_MASK) 2 else 0

    val linkStatusData = MutableLiveData<LinkStatus>()
    /** Own camera on. */
    val liveFlagData = MutableLiveData(false)
    /** The peer's camera on. */
    val dataFlagData = MutableLiveData(false)
    val previewFlagData = MutableLiveData<Boolean>()
    val cameraOpenData = MutableLiveData<Boolean>()
    val targetCameraData = MutableLiveData<Boolean>()
    /** Own video in the small view. */
    val smallPreviewData = MutableLiveData(false)
    val micOpenData = MutableLiveData(true)
    val speakerData = MutableLiveData(true)
    val closeLinkData = MutableLiveData<Boolean>()
    val finishData = MutableLiveData<Boolean>()
    val acceptLinkData = MutableLiveData<Boolean>()
    val callData = MutableLiveData<Boolean>()
    val createTimeData = MutableLiveData<Boolean>()
    val minimizeData = MutableLiveData<Boolean>()
    val monitorTipData = MutableLiveData<Boolean?>()
    val blackScreenData = MutableLiveData<Boolean>()
    val frozenData = MutableLiveData<Boolean>()
    val moneyNotEnoughData = MutableLiveData<Boolean>()
    val dualPayData = MutableLiveData<Boolean>()
    val intimacyData = MutableLiveData<Int>()
    /** As the chat last had it from the server. */
    private val userIntimacy: LiveData<Long> =
        MutableLiveData<Long>().apply { ServiceLocator.getService(IIMChatService::class.java)?.getUserIntimacy(targetUid)?.let { value = it } }
    val recommendData = MutableLiveData<List<GirgirUser.UserInfo>>()
    val noLivePermissionData = MutableLiveData<String>()
    val inviteOrAcceptErrorData = MutableLiveData<InviteOrAcceptError>()
    val videoTipData = MutableLiveData<String>()
    val inviteErrorData = MutableLiveData<String>()
    val inviteToastData = MutableLiveData<String>()
    val show106Data = MutableLiveData<String>()
    val show107Data = MutableLiveData<String>()
    val unlockDialogData = MutableLiveData<String>()
    val messageData = MutableLiveData<String>()

    /** What the call screen observes with the activity as owner (removed when its view goes). */
    val observables: List<Any> = listOf(linkStatusData, previewFlagData, cameraOpenData, targetCameraData, micOpenData,
        speakerData, closeLinkData, finishData, acceptLinkData, callData, minimizeData, monitorTipData, blackScreenData,
        frozenData, moneyNotEnoughData, dualPayData, intimacyData, recommendData, noLivePermissionData,
        inviteOrAcceptErrorData, videoTipData, inviteErrorData, inviteToastData, show106Data, show107Data,
        unlockDialogData, messageData)

    /** Who ended the call: 1 a man hung up, 3 a woman hung up, 2 the other side did. */
    var endLinkType = 0
    var isLinked = false
    var connectId = 0L
    /** The callee's camera button config; -1 while unknown. */
    var cameraConfig = 0L
    var finishChatActivity = false
    var isInLeavingRoom = false
    var userInfo: GirgirUser.UserInfo? = null
    val startTimeAtomic = AtomicLong(0L)
    val startTimeMillis get() = startTimeAtomic.get()
    val isChatting get() = linkStatusData.value == LinkStatus.LIVING
    var reconnectCount = 0
        private set
    /** Runs once the call has ended and its media is left. */
    var onEnd: (() -> Unit)? = null

    private var peerTold = false
    private var remoteReady = false
    private var frontCamera = true
    private var remoteContainer: ViewGroup? = null
    private val civilizationHelper = CivilizationHelper()
    private var confessionGiftInfos: List<GiftInfo> = emptyList()

    class InviteOrAcceptError(val code: Int, val message: String?, val extend: String?)

    /** The invite as the callee got it. */
    class InterconnectInfo(val mInviteLiveinterconnectUnicast: String?)

    init {
        linkStatusData.value = LinkStatus.PRE
        if (isVideoCall()) {
            previewFlagData.value = true
            cameraOpenData.value = true
            liveFlagData.value = true
        }
    }

    /** The caller's side: asks the server to ring the callee. */
    fun invite() = scope.launch {
        when (val ko = LinkRepository.invite(targetUid, businessType)) {
            is Ko.Success -> {
                sid = ko.value.sid
                if (ko.value.unlockMessage.isNotEmpty()) unlockDialogData.value = ko.value.unlockMessage
            }
            is Ko.Failure -> {
                peerTold = true
                inviteOrAcceptErrorData.value = InviteOrAcceptError(ko.errorCode, ko.errorMessage, null)
                stopChat(true)
            }
        }
    }

    fun acceptInvite(context: Context) = scope.launch {
        Logger.info(TAG, "acceptInvite sid=$sid from $context")
        when (val ko = LinkRepository.accept(sid)) {
            is Ko.Success -> if (ko.value.code == 0) living() else stopChat(true)
            is Ko.Failure -> {
                inviteOrAcceptErrorData.value = InviteOrAcceptError(ko.errorCode, ko.errorMessage, null)
                stopChat(true)
            }
        }
    }

    override fun refuseInvite() {
        peerTold = true
        val linkSid = sid
        scope.launch { LinkRepository.refuse(linkSid) }
    }

    /** The caller calls the invite off (unless the server was told already). */
    override fun cancelInvite(byUser: Boolean) {
        if (peerTold) return
        peerTold = true
        val linkSid = sid
        scope.launch { LinkRepository.cancel(linkSid) }
    }

    /** A step of the other side, pushed by the server. */
    fun onPeerStep(function: String) {
        Logger.info(TAG, "onPeerStep $function ${statusInfo()}")
        when (function) {
            "acceptUnicast" -> living()
            "refuseUnicast", "cancelUnicast", "hangupUnicast" -> {
                peerTold = true
                endLinkType = 2
                stopChat(true)
            }
        }
    }

    private fun living() {
        if (linkStatusData.value != LinkStatus.PRE) return
        startTimeAtomic.set(System.currentTimeMillis())
        linkStatusData.value = LinkStatus.LIVING
        HeartBeatRepo.startLiveHeartBeat(sid.toString(), businessType.value, 0L)
        val uid = AccountManager.getUid()
        scope.launch {
            val result = runCatching { ThunderManager.joinRoom("", sid, uid) }
            Logger.info(TAG, "media joinRoom $sid $result")
            if (result.getOrNull() != 0) {
                stopChat(true)
                return@launch
            }
            ThunderManager.startPublishStream(if (isVideoCall()) 0 else 1, sid, uid)
            ThunderManager.setLoudspeaker(if (speakerData.value == true) 100 else -1)
            targetCameraData.value = isVideoCall()
            dataFlagData.value = isVideoCall()
            createTimeData.value = true
        }
    }

    fun markLinked() {
        connectId = sid
    }

    /** The paying side's call starts: its time counts from now. */
    fun onLiveStart() {
        startTimeAtomic.compareAndSet(0L, System.currentTimeMillis())
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20604", "0002", "$targetUid")
    }

    /** Ends the call on both sides: the server is told (unless the peer ended it), then [StopChatBlock] runs. */
    fun stopChat(finishChatActivity: Boolean? = null, delayFinish: Boolean = false) {
        if (!peerTold && !isInLeavingRoom) {
            peerTold = true
            val linkSid = sid
            val linked = isLinked
            val type = endLinkType
            scope.launch {
                when {
                    linked -> LinkRepository.hangup(linkSid, type)
                    isCall -> LinkRepository.cancel(linkSid)
                    else -> LinkRepository.refuse(linkSid)
                }
            }
        }
        StopChatBlock(this, delayFinish, finishChatActivity).invoke()
    }

    fun stopChatFinish(linkSid: Long, delayFinish: Boolean, finishChatActivity: Boolean?) {
        Logger.info(TAG, "stopChatFinish sid=$linkSid delayFinish=$delayFinish finish=$finishChatActivity")
        DataSourceManager.unregister(this)
        onEnd?.invoke()
        Sly.post(VoiceVideoChatEndEvent())
    }

    /** The call screen closes: a call still going is stopped. */
    fun release() {
        if (linkStatusData.value != LinkStatus.END) stopChat(false)
    }

    /** The call screen's parts go: a call minimized to its float window goes on. */
    fun onComponentRelease() {
        if (getMinimizeDs()?.isMinimize() != true) release()
    }

    fun reconnect() {
        reconnectCount++
        Logger.info(TAG, "reconnect $reconnectCount sid=$sid")
        val uid = AccountManager.getUid()
        scope.launch { runCatching { ThunderManager.joinRoom("", sid, uid) } }
    }

    fun chatParams() = VideoChatParams(targetUid, businessType, from, isCall)

    fun statusInfo() = "sid=$sid target=$targetUid isCall=$isCall status=${linkStatusData.value} linked=$isLinked"

    fun selfStopChat() = endLinkType != 2

    fun isConnected() = isLinked

    override fun isPayer() = GenderHelper.isMale()

    override fun isIncome() = !GenderHelper.isMale()

    override fun getLinkConnectId() = connectId

    fun isVideoCall() = businessType.isVideo()

    fun isAudioOnly() = !isVideoCall()

    fun isSourceFlagSet() = sourceUid != 0

    fun isChatActive() = isChatting

    fun isRemoteReady() = remoteReady

    fun getInterconnectInfo() = if (isCall) null else InterconnectInfo(inviteExtend)

    fun <T> getService(type: Class<T>): T? = DataSourceManager.get(type)

    fun getMinimizeDs() = getService(IMinimizeDS::class.java)

    fun getCivilizationHelper() = civilizationHelper

    fun getConfessionGiftInfos() = confessionGiftInfos

    fun setCivilizationBlock(block: (() -> Unit)?) = civilizationHelper.setBlock(block)

    fun setBlackScreen(value: Boolean?) {
        blackScreenData.value = value
    }

    fun clearRecommend() {
        recommendData.value = emptyList()
    }

    /** The callee's camera config is known at once here (it comes with the invite). */
    suspend fun awaitCameraConfig() = cameraConfig

    /** Offered when the callee has nothing to pay the call with: the pay sheet. */
    suspend fun showSpecialOfferDialog() {
        moneyNotEnoughData.value = true
    }

    fun setMicMuted(uid: Long) {
        val open = micOpenData.value != true
        Logger.info(TAG, "setMicMuted uid=$uid open=$open")
        ThunderManager.engine?.stopLocalAudioStream(!open)
        micOpenData.value = open
    }

    fun switchSpeaker() {
        val on = speakerData.value != true
        ThunderManager.setLoudspeaker(if (on) 100 else -1)
        speakerData.value = on
    }

    fun switchCamera(uid: Long) {
        val open = cameraOpenData.value != true
        Logger.info(TAG, "switchCamera uid=$uid open=$open")
        ThunderManager.engine?.stopLocalVideoStream(!open)
        liveFlagData.value = open
        previewFlagData.value = open
        cameraOpenData.value = open
    }

    fun switchFrontBack() {
        frontCamera = !frontCamera
        ThunderManager.engine?.switchFrontCamera(frontCamera)
    }

    fun isFrontCamera() = frontCamera

    /** The peer's video goes into [container]. */
    override fun addRemoteVideoStream(container: ViewGroup?) {
        remoteContainer = container
        remoteReady = true
        ThunderManager.engine?.stopAllRemoteVideoStreams(false)
    }

    fun remoteVideoContainer() = remoteContainer

    fun removeVideo() {
        ThunderManager.stopPreview(true)
        remoteContainer?.removeAllViews()
        remoteContainer = null
    }

    override fun getLinkStatusLiveData(): LiveData<LinkStatus> = linkStatusData

    private val faceMaskPreStartTips = MutableLiveData<String>()

    override fun getFaceMaskPreStartTips() = faceMaskPreStartTips

    override fun getTargetUserCameraOpenData(): LiveData<Boolean> = targetCameraData

    override fun getUserIntimacyData() = userIntimacy

    override fun hasConnected() = isLinked

    override fun currentInviterUid() = if (isCall) AccountManager.getUid() else targetUid

    override fun sendMediaExtraInfo(data: ByteBuffer, size: Int) = ThunderManager.engine?.sendMediaExtraInfo(data, size) ?: -1

    override fun setMediaExtraInfoCallback(callback: IThunderMediaExtraInfoCallback?) {
        ThunderManager.engine?.setMediaExtraInfoCallback(callback)
    }

    /** The male side's call ended: the server's link check is told its [type] (a video call's seconds of the peer's face). */
    override fun reportLinkViolation(type: Int) {
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20605", "0001", "$targetUid", "$type")
    }

    fun reportFaceMonitor(duration: Long, faceCount: Int, percent: Long, targetUid: Long, stopUid: Long) {
        ServiceLocator.getService(IHiido::class.java)
            ?.sendEvent("20605", "0002", "$duration", "$faceCount", "$percent", "$targetUid", "$stopUid")
    }

    companion object {
        private const val TAG = "LinkDataSource"
    }
}

/** What a call was started with. */
class VideoChatParams(val targetUid: Long, private val businessType: BusinessType, val from: VideoChatFrom, val isCall: Boolean) {
    fun getBusinessType() = businessType
}

/** The live SDK's answer to leaving the call's room. */
class StopChatCallback(private val source: LinkDataSource) : (Int) -> Unit {
    override fun invoke(result: Int) {
        Logger.info("LinkDataSource", "leaveRoom result=$result ${source.statusInfo()}")
    }
}
