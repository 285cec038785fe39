/*
 * Starts and stops a looping vibration through the system Vibrator service.
 */
package com.dorvarex.girgir.framework.util

import android.content.Context
import android.os.Vibrator

/** The ringing vibration: a repeating pattern until [stop]. */
object VibratorUtil {
    /**
     * Waits 800 ms, vibrates for 1200 ms, then repeats from index 0 until stop.
     */
    private val pattern = longArrayOf(800L, 1200L)

    private val vibrator get() = ActivityTracker.context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    @JvmStatic
    fun vibrate() {
        @Suppress("DEPRECATION")
        vibrator?.vibrate(pattern, 0)
    }

    @JvmStatic
    fun stop() {
        vibrator?.cancel()
    }
}
