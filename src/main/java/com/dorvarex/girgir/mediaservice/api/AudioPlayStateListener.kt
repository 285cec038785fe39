package com.dorvarex.girgir.mediaservice.api

/**
 * 音频播放状态监听
 * Callers implement the first five; AudioPlayer reports pause, stop, progress (ms) and setup
 * errors, which reach them as onCancel, onPlayTick (s) and onError.
 */
interface AudioPlayStateListener {
    fun prepared()

    fun onPlayTick(localTime: Int, duration: Int)

    fun onComplete()

    fun onCancel()

    fun onError() {}

    fun onPause() {}

    fun onStop() = onCancel()

    fun onProgress(position: Int, duration: Int) = onPlayTick(position / 1000, duration / 1000)

    fun onError(e: Exception) = onError()
}
