package logging

/** The short debug log of the risk-control client, into log.Logger. */
object Log2 {
    @JvmStatic
    fun d(tag: String, msg: String?) = log.Logger.d(tag, msg)
}
