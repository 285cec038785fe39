/*
 * Wraps one MediaPlayer with an Int state machine built from IAudioPlayerState codes. asyncPlay
 * resets the player, sets the source and prepares it asynchronously. The prepared callback starts
 * playback, marks PLAYING and begins a progress loop that reports position and duration every 100
 * ms while the player is playing. Pause, resume, stop, completion and error each update the state,
 * stop or restart the loop, and notify the current listener.
 */
package com.dorvarex.girgir.mediaservice.audio

import android.media.MediaPlayer
import android.os.Message
import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.framework.util.lifecycle.LifecycleHandler
import com.dorvarex.girgir.mediaservice.api.AudioPlayStateListener

/**
 * 基于 MediaPlayer 封装的音频播放器。
 */
class AudioPlayer {

    companion object {
        private const val TAG = "AudioPlayer"
    }

    private val mediaPlayer = MediaPlayer()
    /**
     * The state is -1 until the first play.
     */
    private var playState: Int = -1

    /**
     * The delay in milliseconds between progress reports.
     */
    private val progressInterval = 100
    private var handler: LifecycleHandler? = null
    private var listener: AudioPlayStateListener? = null
    var currentFilePath = ""
        private set

    init {
        mediaPlayer.setOnPreparedListener { mp ->
            mp.start()
            // The state is set directly rather than through transitionTo.
            playState = IAudioPlayerState.PLAYING
            // Message 0 starts the progress loop, which reschedules itself while the player is
            // playing.
            handler?.sendEmptyMessage(0)
            listener?.prepared()
        }
        mediaPlayer.setOnCompletionListener {
            // transitionTo accepts COMPLETED only from PLAYING or STOP.
            transitionTo(IAudioPlayerState.COMPLETED)
            handler?.removeCallbacksAndMessages(null)
            listener?.onComplete()
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            handler?.removeCallbacksAndMessages(null)
            transitionTo(IAudioPlayerState.ERROR)
            listener?.onError(Exception("MediaPlayer error what=$what extra=$extra"))
            // Returning true tells MediaPlayer that the error was handled, so the completion
            // listener is not called as well.
            true
        }
    }

    /**
     * 状态流转，不允许的流转返回 false。
     */
    fun transitionTo(state: Int): Boolean {
        val current = playState
        // Setting the current state again is refused. PREPARED and ERROR are accepted from any
        // other state. PLAYING is accepted only from PREPARED or PAUSED, and PAUSED only from
        // PLAYING. DEFAULT is accepted only from COMPLETED or INITIALIZED_FOCUS. Any code without
        // a branch is refused.
        if (current == state) return false

        when (state) {
            IAudioPlayerState.DEFAULT -> {
                if (current == IAudioPlayerState.COMPLETED || current == IAudioPlayerState.INITIALIZED_FOCUS) {
                    playState = state
                    return true
                }
            }

            IAudioPlayerState.PREPARED -> {
                playState = state
                return true
            }

            IAudioPlayerState.PLAYING -> {
                if (current == IAudioPlayerState.PREPARED || current == IAudioPlayerState.PAUSED) {
                    playState = state
                    return true
                }
            }

            IAudioPlayerState.PAUSED -> {
                if (current == IAudioPlayerState.PLAYING) {
                    playState = state
                    return true
                }
            }

            IAudioPlayerState.STOP -> {
                if (current != IAudioPlayerState.DEFAULT && current != IAudioPlayerState.STOP && current != IAudioPlayerState.COMPLETED) {
                    playState = state
                    return true
                }
            }

            IAudioPlayerState.COMPLETED -> {
                if (current == IAudioPlayerState.PLAYING || current == IAudioPlayerState.STOP) {
                    playState = state
                    return true
                }
            }

            IAudioPlayerState.ERROR -> {
                playState = state
                return true
            }
        }
        return false
    }

    fun state(): Int = playState

    /**
     * 暂停播放
     */
    fun pausePlay() {
        // If pause() throws, the state and the progress loop stay as they were.
        if (playState == IAudioPlayerState.PLAYING) {
            try {
                mediaPlayer.pause()
                transitionTo(IAudioPlayerState.PAUSED)
                handler?.removeCallbacksAndMessages(null)
                listener?.onPause()
            } catch (e: Exception) {
                // 暂停失败时忽略
            }
        }
    }

    /**
     * 恢复暂停的播放
     */
    fun resumePlay() {
        // Resuming restarts the progress loop that pausePlay removed.
        if (playState == IAudioPlayerState.PAUSED) {
            mediaPlayer.start()
            transitionTo(IAudioPlayerState.PLAYING)
            handler?.sendEmptyMessage(0)
        }
    }

    /**
     * 停止播放
     */
    fun stop() {
        // Only a preparing, playing or paused player is stopped. STOP is transient here, and the state ends
        // as DEFAULT once the listener has been told.
        if (playState == IAudioPlayerState.PLAYING || playState == IAudioPlayerState.PAUSED || playState == IAudioPlayerState.PREPARED) {
            // PREPARED is set before prepareAsync, so the player may still be preparing. In that
            // case it is reset rather than stopped.
            if (playState == IAudioPlayerState.PREPARED) mediaPlayer.reset() else mediaPlayer.stop()
            transitionTo(IAudioPlayerState.STOP)
            handler?.removeCallbacksAndMessages(null)
            listener?.onStop()
            // The state is assigned directly, because transitionTo would refuse DEFAULT coming
            // from STOP.
            playState = IAudioPlayerState.DEFAULT
        }
    }

    /**
     * 是否处于播放流程中（已准备、播放或暂停）
     */
    fun isPlaying(): Boolean {
        return when (playState) {
            // PREPARED counts as in play even before the prepared callback fires.
            IAudioPlayerState.PREPARED, IAudioPlayerState.PAUSED, IAudioPlayerState.PLAYING -> true
            else -> false
        }
    }

    fun asyncPlay(owner: LifecycleOwner, path: String, listener: AudioPlayStateListener?, looping: Boolean) {
        // The path is recorded first, so MediaService's resume check compares against the latest
        // request even when setup fails. That failure leaves ERROR, so no resume happens.
        this.currentFilePath = path
        this.listener = listener

        // The listener was already replaced, so onStop for the interrupted playback goes to the
        // new listener.
        if (isPlaying()) {
            stop()
            playState = IAudioPlayerState.DEFAULT
        }

        // Each call builds a new handler bound to this owner.
        handler = object : LifecycleHandler(owner) {
            override fun handleMessage(msg: Message) {
                // The loop stops by itself once the MediaPlayer is no longer playing.
                if (mediaPlayer.isPlaying) {
                    this@AudioPlayer.listener?.onProgress(mediaPlayer.currentPosition, mediaPlayer.duration)
                    sendEmptyMessageDelayed(msg.what, progressInterval.toLong())
                }
            }
        }
        try {
            // reset returns the MediaPlayer to its idle state, so setDataSource is valid whatever
            // happened before.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(path)
            mediaPlayer.isLooping = looping
            // transitionTo always accepts PREPARED, so this marks preparation as in progress.
            transitionTo(IAudioPlayerState.PREPARED)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            listener?.onError(e)
            handler?.removeCallbacksAndMessages(null)
            // ERROR is assigned directly after the listener has been told.
            playState = IAudioPlayerState.ERROR
        }
    }

    fun release() {
        stop()
    }

}
