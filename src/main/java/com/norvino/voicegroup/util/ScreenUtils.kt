/*
 * Converts dp to pixels with the system density, rounded to nearest (10 dp at density 2.75 gives
 * 28 px). Also reads the status bar's height, which is 0 when no such resource exists.
 */
package com.norvino.voicegroup.util

import android.content.Context
import android.content.res.Resources

object ScreenUtils {
    fun dp(value: Float) = (value * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun statusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
