package com.dorvarex.girgir.framework.hugo.monitor

/** Whether the method-timing monitor log is on; set once at start (on in debug builds). */
object MonitorLogger {
    @Volatile
    var enabled = false
        private set

    @JvmStatic
    fun init(enabled: Boolean) {
        this.enabled = enabled
    }
}
