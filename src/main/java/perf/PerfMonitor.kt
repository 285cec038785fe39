package perf

import android.app.Application
import com.dorvarex.girgir.framework.perf.IPerfMonitor
import com.dorvarex.girgir.framework.perf.PerfMonitorScene
import log.Logger

/**
 * The performance monitor: once [start]ed, the counts that scene monitors [report] go to the
 * start callback (in DEBUG mode they are also logged). Before that they are dropped.
 */
object PerfMonitor : IPerfMonitor {
    private const val TAG = "PerfMonitor"

    @Volatile
    var mode: IPerfMonitor.MonitorMode? = null
        private set

    @Volatile
    private var callback: ((PerfMonitorScene, Int) -> Unit)? = null

    override fun start(app: Application, mode: IPerfMonitor.MonitorMode, callback: (PerfMonitorScene, Int) -> Unit) {
        this.mode = mode
        this.callback = callback
        Logger.info(TAG, "started in $mode")
    }

    override fun report(scene: PerfMonitorScene, count: Int) {
        val callback = callback ?: return
        if (mode == IPerfMonitor.MonitorMode.DEBUG) Logger.debug(TAG, "${scene.alias()}: $count")
        callback(scene, count)
    }
}
