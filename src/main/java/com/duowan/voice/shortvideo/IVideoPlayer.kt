/*
 * Declares the callbacks a short-video player reports playback through; ShortVideoPlayer fills
 * each call's sessionId from the video id of the source it was last given.
 */
package com.duowan.voice.shortvideo

/** The short-video player's callbacks; [sessionId] names the source being played. */
interface IVideoPlayer {

    interface ShortVideoPlayerListener {
        fun onPlayerFirstVideoFrameShow(sessionId: Int?, duration: Long?, width: Int, height: Int, time: Int)

        fun onPlayerPlayPositionUpdate(sessionId: Int?, duration: Long?, position: Long)

        fun onPlayerPlayCompletionOneLoop(sessionId: Int?)

        fun onPlayerError(sessionId: Int?, url: String?, errorCode: Int, extra: Int)

        fun onPlayerStateUpdate(sessionId: Int?, state: Int, desc: Int)

        fun onLoadingUpdate(sessionId: Int?, progress: Int)
    }
}
