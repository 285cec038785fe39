// Stand-in for the Athena util SDK (not available): the app context, from AppRuntime.
package tv.athena.util

import android.content.Context

object RuntimeContext {
    @JvmStatic
    fun getAppContext(): Context = AppRuntime.getAppContext()
}
