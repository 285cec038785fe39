package com.dorvarex.girgir.framework.util

/** Start-up trace points; they go to the same timeline as [LaunchTrace]. */
object StartupTracer {
    @JvmStatic
    fun trace(name: String) = LaunchTrace.mark(name)
}
