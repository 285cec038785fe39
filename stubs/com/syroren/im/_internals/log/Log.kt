// Stand-in for the Hummer IM SDK (not available): the SDK's log, written to the bound LogManager.
package com.syroren.im._internals.log

object Log {
    private var logger: LogManager? = null

    @JvmStatic
    fun setLogger(manager: LogManager) {
        logger = manager
    }

    @JvmStatic
    fun i(tag: String, message: Any?) {
        logger?.log("I", tag, message.toString())
    }

    @JvmStatic
    fun e(tag: String, message: Any?) {
        logger?.log("E", tag, message.toString())
    }
}
