// Stand-in for the slog logging facade (not available): hands SLog its logger factory.
package net.slog

interface SLogBinder {
    fun getILoggerFactory(): ILoggerFactory
}
