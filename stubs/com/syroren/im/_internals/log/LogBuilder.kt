// Stand-in for the Hummer IM SDK (not available): builds one log line from a name, a message and
// parameters.
package com.syroren.im._internals.log

class LogBuilder private constructor(private val name: String) {
    private val text = StringBuilder(name)

    fun addMessage(message: String) = apply { text.append(" | ").append(message) }

    fun addParam(key: String, value: Any?) = apply { text.append(", ").append(key).append(": ").append(value) }

    override fun toString() = text.toString()

    companion object {
        @JvmStatic
        fun create(name: String) = LogBuilder(name)
    }
}
