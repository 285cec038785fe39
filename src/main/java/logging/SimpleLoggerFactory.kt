/*
 * Adapts slog to the app's log: each SLogger writes through log.Logger, tagged with its name.
 */
package logging

import net.slog.ILoggerFactory
import net.slog.SLogger

/** slog's loggers: each writes to log.Logger under its name. */
class SimpleLoggerFactory : ILoggerFactory {
    override fun getLogger(name: String): SLogger = object : SLogger {
        override fun debug(msg: String) = Logger.debug(name, msg)
        override fun info(msg: String) = Logger.info(name, msg)
        override fun warn(msg: String) = Logger.warn(name, msg)
        // A non-null t goes last, so Logger appends its stack trace.
        override fun error(msg: String, t: Throwable?) = if (t != null) Logger.error(name, msg, t) else Logger.error(name, msg)
    }
}
