// Stand-in for the Athena util SDK (not available): the app's context under its BasicConfig name.
package tv.athena.util

import android.content.Context

object BasicConfig {
    @JvmStatic
    fun getAppContext(): Context = AppRuntime.getAppContext()
}
