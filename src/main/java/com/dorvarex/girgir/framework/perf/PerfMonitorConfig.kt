package com.dorvarex.girgir.framework.perf

/** App config PREF_MONITOR_CONFIG: whether performance monitoring runs. */
data class PerfMonitorConfig(val monitorSwitch: Boolean = false)
