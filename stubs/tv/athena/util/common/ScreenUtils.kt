// Stand-in for the Athena util SDK (not available): the screen's size.
package tv.athena.util.common

import android.content.res.Resources

object ScreenUtils {
    @JvmStatic
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
}
