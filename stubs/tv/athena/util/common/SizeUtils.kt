// Stand-in for the Athena util SDK (not available): dp to pixels on the app's display.
package tv.athena.util.common

import tv.athena.util.AppRuntime

object SizeUtils {
    /** [dp] in pixels, rounded. */
    @JvmStatic
    fun 滑(dp: Float): Int = (dp * AppRuntime.getAppContext().resources.displayMetrics.density + 0.5f).toInt()
}
