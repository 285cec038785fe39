// Stand-in for the slog logging facade (not available): makes the named loggers.
package net.slog

interface ILoggerFactory {
    fun getLogger(name: String): SLogger
}
