package com.zalsaza.common

import android.os.SystemClock

/** Shared library state; refresh marks it current (filters read the time of the last refresh). */
class CommonHelper {
    @Volatile
    var refreshedAt = 0L
        private set

    fun refresh() {
        refreshedAt = SystemClock.elapsedRealtime()
    }

    companion object {
        @JvmStatic
        val instance = CommonHelper()
    }
}
