/*
 * Female-side quick video match repository: it holds pending match invites in matchInfoMap, keyed
 * by invite id, and shows each new one as a popup or as a notification. It then settles the
 * invites through matchCall requests. An invite that arrives is stored first and shown on the main
 * scope. Picking it up sends pickupMatch and starts a 1v1 video chat with the returned uid, while
 * discarding it clears every stored invite and sends a discardMatch request for each.
 */
package com.dorvarex.girgir.home.quick.repo

import com.duowan.voice.videochat.api.VoiceVideoChatEndEvent
import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.framework.kt.MatchResult
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.framework.kt.ResultWrapper
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.home.R
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.home.quick.dialog.NotifyContentFetcher
import com.dorvarex.girgir.home.quick.dialog.VMPopWindow
import com.dorvarex.girgir.home.quick.dialog.VMPopWindowAddChildDiscard
import com.dorvarex.girgir.home.quick.dialog.VMPopWindowAddChildDismiss
import com.dorvarex.girgir.home.quick.dialog.VMPopWindowAddChildEnter
import com.dorvarex.girgir.home.quick.dialog.VideoMatchNotifyView
import com.dorvarex.girgir.service.request.ServiceResult
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.VideoChatFrom
import com.norvino.notify.NotifyCenter
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.annotation.ServiceRegister
import tv.athena.core.sly.Sly

/**
 * 女生端视频快速匹配仓库
 */
@ServiceRegister(serviceInterface = IVQuickMatchFemaleRepo::class)
class VQuickMatchFemaleRepo : IVQuickMatchFemaleRepo, VQuickMatchBase() {

    //自增id
    @JvmField
    val inviteCounter = AtomicInteger(100000)

    init {
        Sly.滑.卵(this)
        repoScope().launch {
        }
        repoScope().launch {
        }
    }

    override fun isBgmEnabled() = false

    //监听音视频通话结束
    @MessageBinding
    fun registerTime(times: VoiceVideoChatEndEvent) {
    }

    /** An invite came: kept, then shown as a popup on the main screen, else as a notification. */
    override fun inviteLiveInterconnect(unicast: VideoMatch.MatchSuccessUnicast?) {
        unicast ?: return
        // Map.put returns the previous value, so a repeated inviteId replaces the stored unicast
        // but shows no second popup or notification.
        if (matchInfoMap.put(unicast.inviteId, unicast) != null) return
        mainScope.launch {
            // With no top activity the invite stays in matchInfoMap but nothing is shown.
            val top = ActivityTracker.topActivity ?: return@launch
            // The popup is used only when the top activity is the main activity class, and the
            // notification is used on any other screen.
            if (ServiceLocator.getService(IHomeService::class.java)?.isMainActivityClass(top) == true) {
                foreground(unicast.title, unicast.content, "", matchInfoMap.size, unicast.timeout)
            } else {
                background(unicast.title, unicast.content, unicast.timeout)
            }
        }
    }

    override suspend fun pickupMatch(inviteId: Int): MatchResult<Boolean> {
        val result = matchCall("pickupMatch", VideoMatch.PickupMatchReq().also { it.inviteId = inviteId },
            VideoMatch.PickupMatchResp())
        // A failed call is mapped to a failure result, using code -1 when the result is not a
        // ServiceResult.Failure.
        val resp = result.getSuccess() ?: return ResultWrapper.failure((result as? ServiceResult.Failure)?.code ?: -1,
            (result as? ServiceResult.Failure)?.message)
        onInviteResult(inviteId, resp.uid)
        return MatchResult.success(true)
    }

    override suspend fun switchPriorityMatch(): MatchResult<Pair<Boolean, Boolean>> {
        return MatchResult.success(Pair(true, false))
    }

    fun notGrabMatchTimeout() {

    }

    /**
     * 重置匹配状态
     */
    fun resetMatch() {

    }

    //接收匹配邀请
    fun onInviteResult(inviteId: Int, uid: Long) {
        // The invite is removed before the chat starts, so the notification timeout at the
        // containsKey check no longer treats it as pending.
        matchInfoMap.remove(inviteId)
        mainScope.launch {
            val context = ActivityTracker.topActivity ?: return@launch
            ServiceLocator.getService(IVideoChatService::class.java)
                ?.startVideoChat(context, uid, VideoChatFrom.INVITE_FROM_MASK, BusinessType.VIDEO_1V1)
        }
    }


    fun isMatchActive(): Boolean {
        return true
    }

    fun clearMatch() {
        return
    }

    suspend fun waitLeaveRoom() {

    }

    fun background(title: String, content: String, timeout: Int) {
        val activity = ActivityTracker.topActivity as? FragmentActivity ?: return
        // Both views show the largest pending key rather than the unicast just added. For example,
        // with keys 100003 and 100007 pending, both use 100007.
        val inviteId = matchInfoMap.keys.maxOrNull() ?: return
        val args = Bundle().apply {
            putInt("inviteId", inviteId)
            putString("title", title)
            putString("content", content)
        }
        val tag = "VideoMatchNotifyFragment"
        NotifyCenter.show(activity, NotifyContentFetcher(args, {
            discardMatch()
            NotifyCenter.dismiss(activity, tag)
        }, {
            ServiceLocator.getService(IHomeService::class.java)?.tryEnterVideoMatchPickup(false, inviteId)
            NotifyCenter.dismiss(activity, tag)
        }))
        // timeout is in seconds: 15 gives a 15000 ms delay. Zero or a negative value means the
        // notification is never closed automatically.
        if (timeout > 0) mainScope.launch {
            delay(timeout * 1000L)
            // The notification is closed on timeout only while the invite is still pending.
            if (matchInfoMap.containsKey(inviteId)) NotifyCenter.dismiss(activity, tag)
        }
    }

    fun foreground(title: String, content: String, timeOutText: String, count: Int, timeout: Int) {
        val activity = ActivityTracker.topActivity as? FragmentActivity ?: return
        val inviteId = matchInfoMap.keys.maxOrNull() ?: return
        val window = VMPopWindow()
        window.arguments = Bundle().apply {
            putInt("inviteId", inviteId)
            putString("title", title)
            putString("content", content)
        }
        window.addChild { view ->
            view.findViewById<VideoMatchNotifyView>(R.id.view_videoNotify).apply {
                initData(window.arguments)
                setCallBack(VMPopWindowAddChildDiscard(window), VMPopWindowAddChildEnter(window))
            }
        }
        window.show(activity)
        if (timeout > 0) mainScope.launch {
            delay(timeout * 1000L)
            // The popup is dismissed after the timeout whether or not the invite has been picked
            // up or discarded.
            VMPopWindowAddChildDismiss(window).invoke()
        }
    }

    suspend fun autoPickup(cast: VideoMatch.MatchSuccessUnicast): Boolean {
        return true
    }


    override fun discardMatch(): MatchResult<Boolean> {
        // With no pending invites it fails with -1 and sends no request.
        if (matchInfoMap.isEmpty()) return ResultWrapper.failure(-1, "no invite")
        // The keys are copied to a list first, so entries can be removed while looping. Each
        // request is launched on scope without waiting, so success is returned before any of the
        // requests finish.
        matchInfoMap.keys.toList().forEach { inviteId ->
            matchInfoMap.remove(inviteId)
            scope.launch { matchCall("discardMatch", VideoMatch.DiscardMatchReq().also { it.inviteId = inviteId }, VideoMatch.DiscardMatchResp()) }
        }
        return MatchResult.success(true)
    }
}
