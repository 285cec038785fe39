// Stand-in for the live SDK's utilities (not available): dp to px by the display's density, and
// the status bar's height.
package tv.athena.live.utils

import android.content.res.Resources

object DimensUtils {
    @JvmStatic
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun getStatusBarHeight(context: android.content.Context): Int = getStatusBarHeight()

    @JvmStatic
    fun getStatusBarHeight(): Int = Resources.getSystem().let { r ->
        r.getIdentifier("status_bar_height", "dimen", "android").takeIf { it != 0 }?.let(r::getDimensionPixelSize) ?: 0
    }
}
