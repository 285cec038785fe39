// Stand-in for the Athena crash-report SDK (not available): keeps its config and, on an uncaught
// exception, runs the callback (pre, crash, after) and then hands on to the previous handler.
package tv.athena.crash

import android.util.Log
import tv.athena.crash.api.ICrashCallback
import tv.athena.crash.api.ICrashConfig
import tv.athena.crash.api.ICrashService
import java.util.concurrent.ConcurrentHashMap

class CrashService : ICrashService, ICrashConfig {

    val extInfo: MutableMap<String, String> = ConcurrentHashMap()

    @Volatile
    var guid: String = ""
        private set

    @Volatile
    var callback: ICrashCallback? = null
        private set

    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> onCrash(thread, e) }
    }

    override fun config(): ICrashConfig = this

    override fun addExtInfo(extInfo: Map<String, String>) {
        this.extInfo.putAll(extInfo)
    }

    override fun setGUid(guid: String) {
        this.guid = guid
    }

    override fun setCrashCallback(callback: ICrashCallback) {
        this.callback = callback
    }

    /** The crash info is the stack trace; the extras are the guid, the ext info and the thread. */
    private fun onCrash(thread: Thread, e: Throwable) {
        val info = Log.getStackTraceString(e)
        val ext = extInfo.toString()
        callback?.run {
            preCrashCallback(false, info, guid, ext)
            crashCallback(info, false, guid, ext, thread.name)
            afterCrashCallback(info, false, guid, ext, thread.name)
        }
        previous?.uncaughtException(thread, e)
    }
}
