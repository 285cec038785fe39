// Stand-in for the Athena util SDK (not available): the app's context.
package tv.athena.util

import android.content.Context

object AppContextUtil {
    @JvmStatic
    fun getAppContext(): Context = AppRuntime.getAppContext()
}
