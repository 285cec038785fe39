package com.dorvarex.girgir.mediaservice.api

/**
 * 录音计时回调: onTick gets the seconds recorded so far; isTimeout(true) when the limit is hit.
 */
interface TickCallback {
    fun onTick(tick: Int)

    fun isTimeout(timeout: Boolean)
}
