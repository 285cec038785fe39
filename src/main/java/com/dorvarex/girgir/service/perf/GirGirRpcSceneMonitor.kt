package com.dorvarex.girgir.service.perf

import android.app.Application
import com.dorvarex.girgir.framework.perf.PerfMonitorScene
import log.Logger
import service.ServiceLocator

/**
 * Watches the RPC traffic of the perf [scenes] it is given. [install] registers it in the
 * ServiceLocator, where the RPC layer finds it to count its calls in those scenes and report them
 * to the PerfMonitor.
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
