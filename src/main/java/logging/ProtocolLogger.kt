package logging

/** The turnover protocol's log, into the app's log. */
object ProtocolLogger {
    fun debug(tag: String, msg: String) = log.Logger.debug(tag, msg)

    fun error(tag: String, msg: String) = log.Logger.error(tag, msg)
}
