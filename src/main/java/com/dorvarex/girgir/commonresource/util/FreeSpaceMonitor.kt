package com.dorvarex.girgir.commonresource.util

/** The user's free video-call times, as the server last gave them. */
object FreeSpaceMonitor {
    @Volatile
    private var freeTimes = 0

    /** The user's unused free video voucher, as the server last gave it. */
    @Volatile
    var voucher = ""

    @JvmStatic
    fun setFreeSpace(times: Int) {
        freeTimes = times
    }

    @JvmStatic
    fun getFreeSpace(): Int = freeTimes

    @JvmStatic
    fun hasFreeSpace(): Boolean = freeTimes > 0

    /** Whether a call can be tried for free now. */
    @JvmStatic
    fun isFreeExperienceAvailable(): Boolean = hasFreeSpace()
}
