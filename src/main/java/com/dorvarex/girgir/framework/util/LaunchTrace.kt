package com.dorvarex.girgir.framework.util

import android.os.SystemClock
import log.Logger
import java.util.concurrent.CopyOnWriteArrayList

/** The start-up timeline: each mark with its time (SystemClock.elapsedRealtime, ms), in order. */
object LaunchTrace {
    private const val TAG = "LaunchTrace"

    val marks = CopyOnWriteArrayList<Pair<String, Long>>()

    @JvmStatic
    fun mark(name: String) {
        val time = SystemClock.elapsedRealtime()
        val since = marks.firstOrNull()?.let { time - it.second } ?: 0L
        marks.add(name to time)
        Logger.info(TAG, "$name +${since}ms")
    }
}
