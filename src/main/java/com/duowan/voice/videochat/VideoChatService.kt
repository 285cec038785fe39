package com.duowan.voice.videochat

import android.content.Context
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.ToastUtil
import com.duowan.voice.chat.base.DataSourceManager
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.VideoChatFrom
import com.duowan.voice.videochat.facemask.FaceMaskDataSource
import com.duowan.voice.videochat.facemask.IFaceMaskDS
import com.duowan.voice.videochat.facemonitor.FaceMonitorDataSource
import com.duowan.voice.videochat.facemonitor.IFaceMonitorDS
import com.duowan.voice.videochat.link.ILinkDS
import com.duowan.voice.videochat.link.LinkDataSource
import com.duowan.voice.videochat.link.LinkRepository
import com.duowan.voice.videochat.link.VideoChatParams
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.minimize.IMinimizeDS
import com.duowan.voice.videochat.minimize.MinimizeDataSource
import com.duowan.voice.videochat.revenue.IRevenueDS
import com.duowan.voice.videochat.revenue.RevenueDataSource
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.duowan.voice.videochat.userinfo.IUserInfoDS
import com.duowan.voice.videochat.userinfo.UserInfoDataSource
import com.girgir.proto.nano.VideoChat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import unicast.ChatEvent

/**
 * 1v1 calls: a call started here rings the callee through the server; a call pushed by the server
 * (inviteUnicast) opens the call screen ringing; the other steps go to the current call.
 */
class VideoChatService : IVideoChatService {
    private val mainScope = MainScope()

    /** The call going on, null when none. */
    var link: LinkDataSource? = null
        private set

    init {
        Sly.subscribe(this)
    }

    override fun startVideoChat(context: Context, targetUid: Long, from: VideoChatFrom, businessType: BusinessType) {
        Logger.info(TAG, "startVideoChat $targetUid $from $businessType")
        if (link != null) {
            ToastUtil.showToast(R.string.video_chat_in_call)
            return
        }
        open(LinkDataSource(true, targetUid, businessType, from), context).invite()
    }

    override fun leaveCurrentRoom() {
        link?.stopChat(true)
    }

    override fun isIn1v1Function() = link != null

    override fun isVideo() = link?.isVideoCall() == true

    /** Whether the user sits on a seat of the voice room they are in. */
    override fun amIOnMicSeat() = com.duowan.voice.zeus.ZeusRoom.findSelfMicInfo() != null

    private val freeVideoTime = androidx.lifecycle.MutableLiveData<Boolean>()

    /** The free video-call times are the user's own, as the server last gave them. */
    override fun fetchHasFreeVideoTime(targetUid: Long) =
        freeVideoTime.postValue(com.dorvarex.girgir.commonresource.util.FreeSpaceMonitor.hasFreeSpace())

    override fun hasFreeVideoTime(): androidx.lifecycle.LiveData<Boolean> = freeVideoTime

    /** The call minimized to its float window ended: its end, as a dialog over the screen on top. */
    override fun showVCEndDialog(params: VideoChatParams?, status: LinkStatus?, endSource: Int, isPayer: Boolean, isIncome: Boolean, connectId: Long) {
        Logger.info(TAG, "showVCEndDialog ${params?.targetUid} $status $endSource connectId=$connectId")
        val context = ActivityTracker.notDestroyedTopActivity() ?: return
        CommonDialog.Builder().content(context.getString(if (endSource == 2) R.string.video_chat_end_by_peer else R.string.video_chat_end))
            .confirmText(context.getString(R.string.room_notice_konw)).hideCancel(true).build().show(context)
    }

    @MessageBinding
    fun onLinkUnicast(event: ChatEvent) {
        // Only the registered service answers (an app started again leaves its old one on the bus).
        if (event.serviceName != LinkRepository.SERVER || ServiceLocator.find(IVideoChatService::class.java) !== this) return
        val push = VideoChat.LinkUnicast.parseFrom(event.data)
        mainScope.launch {
            Logger.info(TAG, "${event.functionName} from ${push.fromUid} sid=${push.sid}")
            if (event.functionName == "inviteUnicast") {
                if (link == null) {
                    val type = BusinessType.fromValue(push.businessType) ?: BusinessType.AUDIO_1V1
                    open(LinkDataSource(false, push.fromUid, type, VideoChatFrom.INVITE_FROM_IM, push.sid),
                        ActivityTracker.topActivity ?: ActivityTracker.context)
                }
            } else {
                link?.takeIf { it.sid == push.sid }?.onPeerStep(event.functionName)
            }
        }
    }

    private fun open(source: LinkDataSource, context: Context): LinkDataSource {
        link = source
        DataSourceManager.register(ILinkDS::class.java, source)
        DataSourceManager.register(IUserInfoDS::class.java, UserInfoDataSource(source.targetUid) { source.userInfo = it })
        DataSourceManager.register(IMinimizeDS::class.java, MinimizeDataSource())
        DataSourceManager.register(IRevenueDS::class.java, RevenueDataSource())
        val monitor = if (source.isVideoCall()) FaceMonitorDataSource().also {
            DataSourceManager.register(IFaceMonitorDS::class.java, it)
            it.initFaceMonitor()
            // The face checks run while the own camera is on, which the call keeps as cameraOpenData.
            source.cameraOpenData.observeForever { open -> it.isCameraOpen = open == true }
        } else null
        val mask = if (source.sourceUid == 2) FaceMaskDataSource().also { DataSourceManager.register(IFaceMaskDS::class.java, it) } else null
        source.onEnd = {
            monitor?.clearData()
            mask?.clearData()
            if (link === source) link = null
        }
        VideoChatActivity.start(context)
        return source
    }

    companion object {
        private const val TAG = "VideoChatService"
    }
}
