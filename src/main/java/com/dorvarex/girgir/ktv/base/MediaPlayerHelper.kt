/*
 * Caches the media player proxy from KtvModule on first use and forwards PCM play and stop calls
 * to it; releaseProxy drops the cache so the next call looks it up again.
 */
package com.dorvarex.girgir.ktv.base

import com.dorvarex.girgir.ktv.IMediaPlayerProxy
import com.dorvarex.girgir.ktv.KtvModule
import com.dorvarex.girgir.ktv.PcmData

/**
 * <p>
 *     播放pcm工具代理类.
 */
object MediaPlayerHelper {

    private var mediaPlayerProxy: IMediaPlayerProxy? = null

    /**
     * 初始化ktv播放器代理.
     *
     */
    fun initProxy(force: Boolean = true) {
        if (mediaPlayerProxy == null) {
            if (KtvModule.mediaPlayerProvider()?.proxy != null) {
                mediaPlayerProxy = KtvModule.mediaPlayerProvider()?.proxy
            }
        }

        // force defaults to true, so play and stop both throw when no provider supplies a proxy.
        if (mediaPlayerProxy == null && force) {
            throw NullPointerException("ktv module need to config media player implementation.")
        }

    }


    fun play(pcmData: PcmData, pcmStreamOffer: (frameCount: Int) -> ByteArray, playProcess: (progress: Long) -> Unit) {
        initProxy(true)
        mediaPlayerProxy?.play(pcmData, pcmStreamOffer, playProcess)
    }


    fun stop() {
        initProxy()
        mediaPlayerProxy?.stop()
    }

    fun releaseProxy() {
        mediaPlayerProxy = null
    }

}
