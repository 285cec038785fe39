package com.dorvarex.girgir.service.perf

import android.app.Application
import com.dorvarex.girgir.framework.perf.PerfMonitorScene
import log.Logger
import service.ServiceLocator

/**
 * The perf [scenes] whose RPC traffic is to be watched. [install] registers it in the
 * ServiceLocator; nothing in the app marks which scene is current, so no RPC counts reach the
 * PerfMonitor yet.
 */
class GirGirRpcSceneMonitor {

    val scenes: MutableSet<PerfMonitorScene> = LinkedHashSet()

    fun install(app: Application) {
        ServiceLocator.register(GirGirRpcSceneMonitor::class.java, this)
        Logger.info(TAG, "installed in ${app.packageName} for ${scenes.map { it.alias() }}")
    }

    companion object {
        private const val TAG = "GirGirRpcSceneMonitor"
    }
}
