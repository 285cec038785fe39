// Stand-in for the Athena util SDK (not available): the app context, from AppRuntime.
package tv.athena.util

import android.content.Context

object AppContext {
    @JvmStatic
    fun getContext(): Context = AppRuntime.getAppContext()

    @JvmStatic
    fun get(): Context = getContext()
}
