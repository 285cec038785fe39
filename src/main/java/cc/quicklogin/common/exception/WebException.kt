package cc.quicklogin.common.exception

/**
 * An SDK error: a code and its message.
 */
class WebException(val code: Int, val msg: String?) : RuntimeException(msg) {

    /** The same error with another message; this instance stays as it is. */
    fun setMsg(msg: String?): WebException = WebException(code, msg)
}
