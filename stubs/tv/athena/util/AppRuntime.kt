// Stand-in for the Athena util SDK (not available): the app context and debug flag, set by the Application.
package tv.athena.util

import android.content.Context

object AppRuntime {
    @Volatile
    private var context: Context? = null

    @JvmStatic
    @Volatile
    var isDebug: Boolean = false
        private set

    /** Called once by the Application before the launch tasks run. */
    @JvmStatic
    fun init(context: Context, debug: Boolean) {
        this.context = context.applicationContext ?: context
        isDebug = debug
    }

    @JvmStatic
    fun getAppContext(): Context = context ?: throw IllegalStateException("AppRuntime.init was not called")
}
