// Stand-in for the slog logging facade (not available): a named logger.
package net.slog

interface SLogger {
    fun debug(msg: String)
    fun info(msg: String)
    fun warn(msg: String)
    fun error(msg: String, t: Throwable?)
}
