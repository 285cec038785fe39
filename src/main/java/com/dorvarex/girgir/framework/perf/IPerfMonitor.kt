package com.dorvarex.girgir.framework.perf

import android.app.Application

/** The performance monitor: scene monitors report counts per scene, which go to [start]'s callback. */
interface IPerfMonitor {
    enum class MonitorMode {
        DEBUG,
        RELEASE,
    }

    fun start(app: Application, mode: MonitorMode, callback: (PerfMonitorScene, Int) -> Unit)

    fun report(scene: PerfMonitorScene, count: Int)
}
