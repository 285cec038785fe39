/*
 * Wraps one transvod player whose host lookups go through the DNS held by ShortVideoService, with
 * null passed while none is set. attachView moves its single view into the given container as the
 * bottom child, first taking it from any earlier parent, since a view can have only one parent.
 * Each listener callback is forwarded with the sessionId of the source last set.
 */
package com.duowan.voice.shortvideo.play

import android.content.Context
import android.view.ViewGroup
import com.duowan.voice.shortvideo.IVideoPlayer
import com.duowan.voice.shortvideo.ShortVideoService
import com.yy.transvod.player.DataSource
import com.yy.transvod.player.VodPlayer

/** One video player over the transvod player, moved into the container of the item it plays. */
class ShortVideoPlayer(context: Context) {
    private val player = VodPlayer(context) { host -> ShortVideoService.dns?.lookup(host) }
    private var sessionId = 0

    fun attachView(container: ViewGroup) {
        val view = player.playerView
        if (view.parent === container) return
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setVideoSource(url: String?, videoId: Long) {
        // The video id cut down to Int becomes the sessionId that listeners receive; ids beyond
        // Int range wrap.
        sessionId = videoId.toInt()
        player.setDataSource(DataSource(url, 0))
    }

    fun setDisplayMode(mode: Int) = player.setDisplayMode(mode)

    fun setPlayerListener(listener: IVideoPlayer.ShortVideoPlayerListener?) {
        player.listener = listener?.let {
            object : VodPlayer.Listener {
                /**
                 * State updates are passed on with desc always 0.
                 */
                override fun onStateUpdate(state: Int) = it.onPlayerStateUpdate(sessionId, state, 0)
                override fun onFirstFrameShow(duration: Long, width: Int, height: Int, costMs: Int) =
                    it.onPlayerFirstVideoFrameShow(sessionId, duration, width, height, costMs)
                override fun onPositionUpdate(duration: Long, position: Long) = it.onPlayerPlayPositionUpdate(sessionId, duration, position)
                override fun onCompletionOneLoop() = it.onPlayerPlayCompletionOneLoop(sessionId)
                override fun onError(url: String?, errorCode: Int, extra: Int) = it.onPlayerError(sessionId, url, errorCode, extra)
            }
        }
    }

    fun start() = player.start()

    fun pause() = player.pause()

    fun stop() = player.stop()
}
