package com.dorvarex.girgir.framework.protect

import android.os.Looper
import android.util.Log
import log.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the app alive when a background thread dies of an uncaught exception: that thread's
 * crash is recorded in [rescued] and handed to the report and feedback callbacks instead of
 * ending the process. Main-thread crashes go on to the handler that was there before.
 */
object JavaCrashRescue {
    private const val TAG = "JavaCrashRescue"

    /** The stack traces of the crashes rescued so far. */
    val rescued = CopyOnWriteArrayList<String>()

    @Volatile
    private var report: (String) -> Unit = {}

    @Volatile
    private var feedback: (String) -> Unit = {}

    private var installed = false

    @JvmStatic
    @Synchronized
    fun init(report: (String) -> Unit, feedback: (String) -> Unit) {
        this.report = report
        this.feedback = feedback
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            if (thread === Looper.getMainLooper().thread) {
                previous?.uncaughtException(thread, e) ?: Logger.error(TAG, "uncaught on ${thread.name}", e)
            } else {
                rescue(thread, e)
            }
        }
    }

    private fun rescue(thread: Thread, e: Throwable) {
        val trace = "${thread.name}: ${Log.getStackTraceString(e)}"
        rescued.add(trace)
        Logger.error(TAG, "rescued crash on ${thread.name}", e)
        report(trace)
        feedback(trace)
    }
}
