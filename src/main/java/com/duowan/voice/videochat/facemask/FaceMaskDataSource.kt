package com.duowan.voice.videochat.facemask

import androidx.lifecycle.MutableLiveData
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.base.AbsDataSource
import com.duowan.voice.videochat.link.ILinkDS
import com.girgir.proto.nano.GirgirLiveplay
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The face-mask mode's data of a call started from the mask entry (play type 2): masked until the cost
 * type leaves the mode. The mask is the sticker on the own face ([stickerLiveData]) and the cover over
 * the peer's video ([maskVisibleData]).
 */
class FaceMaskDataSource : AbsDataSource(), IFaceMaskDS {
    /** The mask's free-time bar: seconds gone of [totalSeconds]. */
    data class FaceMaskProgressViewStatus(val seconds: Int, val totalSeconds: Int)

    private var enabled = getPlayType() == 2

    /** The "you are masked" tip while the call rings. */
    val tipsLiveData = MutableLiveData<Boolean>()
    val countdownLiveData = MutableLiveData<Int>()
    val stickerLiveData = MutableLiveData<Boolean>()
    val maskVisibleData = MutableLiveData<Boolean>()
    val linkDS: ILinkDS?
        @JvmName("linkDS") get() = getLinkDS()

    override val faceMaskProgressViewVisibilityLiveData = MutableLiveData<Boolean>()
    override val showFaceMaskCoverData get() = maskVisibleData
    override val faceMaskDropDownGiftFlag get() = !enabled

    override fun isInFaceMaskTime() = enabled

    fun isInMaskTime(): Boolean? = enabled

    fun shouldShowFaceMaskSticker(): Boolean? = enabled

    fun setFaceMaskEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isCall() = isCaller()

    /** The "ready go" guide counts these seconds down before the masked call. */
    fun getCountdownSeconds(): Int? = countdownLiveData.value

    fun setMaskVisible(visible: Boolean) {
        maskVisibleData.value = visible
    }

    /** Called off the main thread too. */
    fun startFaceMask() = stickerLiveData.postValue(true)

    fun stopFaceMask() = stickerLiveData.postValue(false)

    /** While the masked call rings: the tip and the guide (its default text) with its countdown. */
    fun prepareFaceMask() {
        if (!enabled || linkDS?.linkStatusLiveData?.value != LinkStatus.PRE) return
        tipsLiveData.value = true
        countdownLiveData.value = COUNTDOWN_SECONDS
        linkDS?.faceMaskPreStartTips?.value = ""
    }

    /** The gift that unlocks the peer's masked video (girgirLiveplay.getMaskedGiftInfo); null when refused. */
    suspend fun getMaskedGiftInfo(): GirgirLiveplay.GetMaskedGiftInfoResp? = suspendCoroutine { cont ->
        val request = RpcRequest().apply {
            serverName = "girgirLiveplay"; functionName = "getMaskedGiftInfo"
            reqParam = GirgirLiveplay.GetMaskedGiftInfoReq().apply { targetUid = getTargetUid() }
        }
        GirGirRpcService.request<GirgirLiveplay.GetMaskedGiftInfoResp>(request, GirgirLiveplay.GetMaskedGiftInfoResp::class.java,
            { cont.resume(it) }, { _, _ -> cont.resume(null) }, { cont.resume(null) })
    }

    companion object {
        private const val COUNTDOWN_SECONDS = 3
    }
}
