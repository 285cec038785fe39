// Stand-in for the Athena util SDK (not available): the app context and debug flag under their SDK names, read from AppRuntime.
package tv.athena.util

import android.content.Context

object ufc9a_2 {
    /** The app context. */
    @JvmStatic
    fun ﶻ(): Context = AppRuntime.getAppContext()

    @JvmStatic
    val ﶻ: Context
        get() = AppRuntime.getAppContext()

    /** Whether the app runs as a debug build. */
    @JvmStatic
    val ﴯ: Boolean
        get() = AppRuntime.isDebug
}
