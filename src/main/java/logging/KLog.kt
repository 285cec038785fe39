package logging

/** The Kotlin-side short log, into log.Logger. */
object KLog {
    @JvmStatic
    fun i(tag: String, msg: String?) = log.Logger.i(tag, msg)
}
