// Stand-in for the Athena util SDK (not available): the app context under its holder's name.
package tv.athena.util

import android.content.Context

object AppContextHolder {
    @JvmStatic
    fun getAppContext(): Context = AppRuntime.getAppContext()
}
