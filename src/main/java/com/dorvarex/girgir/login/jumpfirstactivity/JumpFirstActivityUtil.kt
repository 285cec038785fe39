/*
 * Queues callbacks and fires them all, once, when an activity that IHomeService recognizes as the
 * main activity is created. register attaches a lifecycle watcher to the Application and adds the
 * callback to a shared list. On the first matching activity the watcher detaches itself and drains
 * the list. Callbacks registered after that re-attach the watcher and wait for the next main
 * activity.
 */
package com.dorvarex.girgir.login.jumpfirstactivity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.home.api.IHomeService
import service.ServiceLocator

/** Tells the registered callbacks once the first screen (the main screen) is created. */
object JumpFirstActivityUtil {

    interface JumpCallBack {
        fun onJumpFirst()
    }

    private val callbacks = ArrayList<JumpCallBack>()

    private val watcher = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // With no IHomeService registered, no activity matches, so queued callbacks never
            // fire.
            if (ServiceLocator.getService(IHomeService::class.java)?.isMainActivityClass(activity) != true) return
            (activity.application).unregisterActivityLifecycleCallbacks(this)
            // Copying and clearing before notifying means a callback that calls register from
            // onJumpFirst lands in a fresh queue for the next main activity. It does not alter the
            // list being iterated.
            val waiting = callbacks.toList()
            callbacks.clear()
            waiting.forEach { it.onJumpFirst() }
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    @JvmStatic
    fun register(callback: JumpCallBack) {
        // When appContext is null or not an Application, the callback is dropped without being
        // queued.
        val app = DrawableUtil.appContext as? Application ?: return
        // Removing the watcher first keeps it in the Application's callback list only once,
        // however often register is called.
        app.unregisterActivityLifecycleCallbacks(watcher)
        app.registerActivityLifecycleCallbacks(watcher)
        callbacks.add(callback)
    }
}
