package com.dorvarex.girgir.home.quick.repo

import com.duowan.voice.videochat.api.VoiceVideoChatEndEvent
import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.framework.kt.MatchResult
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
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

    /**
     * Background music is always off for this side.
     */
    override fun isBgmEnabled() = false

    //监听音视频通话结束
    @MessageBinding
    fun registerTime(times: VoiceVideoChatEndEvent) {
    }

    override fun inviteLiveInterconnect(unicast: VideoMatch.MatchSuccessUnicast?) {

    }

    /**
     * The result does not depend on inviteId: every call returns success(true).
     */
    override suspend fun pickupMatch(inviteId: Int): MatchResult<Boolean> {


        return MatchResult.success(true)
    }

    override suspend fun switchPriorityMatch(): MatchResult<Pair<Boolean, Boolean>> {
        // Always returns the same pair, first true and second false, since this call takes no
        // input that could change it.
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
        return
    }


    /**
     * Always true, so any caller checking this treats a match as active whether or not one was
     * started.
     */
    fun isMatchActive(): Boolean {
        return true
    }

    fun clearMatch() {
        return
    }

    suspend fun waitLeaveRoom() {

    }

    fun background(title: String, content: String, timeout: Int) {

    }

    fun foreground(title: String, content: String, timeOutText: String, count: Int, timeout: Int) {
        return
    }

    suspend fun autoPickup(cast: VideoMatch.MatchSuccessUnicast): Boolean {
        return true
    }


    /**
     * Discarding always reports success, even when no match exists.
     */
    override fun discardMatch(): MatchResult<Boolean> {
        return MatchResult.success(true)
    }
}
