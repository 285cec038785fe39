package com.zalsaza.toolbox.statistics

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/** Milliseconds since it was made. */
class ElapsedTimer {
    private val start = SystemClock.elapsedRealtime()

    fun elapsedMillis(): Long = SystemClock.elapsedRealtime() - start
}

/** The last time recorded per event id (0: the camera device answered an open). */
class StatisticsManager {
    val times = ConcurrentHashMap<Int, Long>()

    fun recordTime(id: Int, timeMs: Long) {
        times[id] = timeMs
    }

    companion object {
        @JvmStatic
        val instance = StatisticsManager()
    }
}
