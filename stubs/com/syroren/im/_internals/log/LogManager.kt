// Stand-in for the Hummer IM SDK (not available): the SDK's log sink, to the app's log when enabled.
package com.syroren.im._internals.log

class LogManager private constructor() {
    var isEnabled = true

    fun log(level: String, tag: String, message: String) {
        if (isEnabled) log.Logger.info(tag, "$level $message")
    }

    fun record(tag: Int, message: String) = log("R", tag.toString(), message)

    companion object {
        private val instance = LogManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
