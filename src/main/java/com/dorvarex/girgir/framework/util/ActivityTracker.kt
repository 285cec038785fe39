package com.dorvarex.girgir.framework.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks the app's activities once [attach]ed: the open ones (the last resumed on top) and
 * whether any is started (the app is in the foreground). Also holds the app's context, name, log
 * folder and channel.
 */
object ActivityTracker {

    private val activities = CopyOnWriteArrayList<Activity>()

    @Volatile
    private var startedCount = 0

    private var appContext: Context? = null

    @JvmField
    val instance = this

    var appName = ""
        private set

    var logDir: File? = null
        private set

    var channel = ""
        private set

    /** The application's context (before [attach], the one DrawableUtil holds). */
    val context: Context
        @JvmName("context") get() = appContext ?: DrawableUtil.appContext!!

    fun getContext(): Context = context

    fun getAppContext(): Context? = appContext ?: DrawableUtil.appContext

    /** Run with each activity that comes to the top (is resumed). */
    val onTop = CopyOnWriteArrayList<(Activity) -> Unit>()

    val isForeground: Boolean get() = startedCount > 0

    fun isBackground(): Boolean = !isForeground

    val topActivity: Activity?
        @JvmName("topActivity") get() = activities.lastOrNull()

    fun getTopActivity(): Activity? = topActivity

    fun top(): Activity? = topActivity

    fun getCurrentActivity(): Activity? = topActivity

    fun getCurrentActivityName(): String = topActivity?.javaClass?.simpleName.orEmpty()

    fun notDestroyedTopActivity(): Activity? = activities.lastOrNull { !it.isFinishing && !it.isDestroyed }

    /** The open main screen (the package's launcher activity), or null. */
    fun getMainActivity(): Activity? {
        val main = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.className
            ?: return null
        return activities.lastOrNull { it.javaClass.name == main }
    }

    fun setAppName(context: Context, name: String) {
        appName = name
    }

    /** The log folder: [dir] under the app's external files (its internal files if none). */
    fun setLogDir(context: Context, dir: String) {
        logDir = File(context.getExternalFilesDir(null) ?: context.filesDir, dir).apply { mkdirs() }
    }

    fun setChannel(channel: String) {
        this.channel = channel
    }

    fun attach(context: Context) {
        val app = context.applicationContext as Application
        if (appContext === app) return
        appContext = app
        activities.clear()
        startedCount = 0
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                startedCount++
            }

            override fun onActivityResumed(activity: Activity) {
                activities.remove(activity)
                activities.add(activity)
                onTop.forEach { it(activity) }
            }

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                startedCount--
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }
        })
    }
}
