/*
 * Converts dp to whole px, rounding to the nearest; a null context uses density 1.
 */
package com.dorvarex.girgir.framework.widget.guideview

import android.content.Context

object GuideViewUtil {
    @JvmStatic
    fun dip2px(context: Context?, dp: Float): Int =
        (dp * (context?.resources?.displayMetrics?.density ?: 1f) + 0.5f).toInt()
}
