package com.dorvarex.girgir.framework.hugo

/** Whether the debug log of [DebugLog] methods is on; set once at start (on in debug builds). */
object DebugLogger {
    @Volatile
    var enabled = false
        private set

    @JvmStatic
    fun init(enabled: Boolean) {
        this.enabled = enabled
    }
}
