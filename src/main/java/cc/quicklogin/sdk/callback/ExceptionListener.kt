package cc.quicklogin.sdk.callback

import cc.quicklogin.common.exception.WebException

/**
 * Receives the SDK's errors.
 */
interface ExceptionListener {
    fun onException(e: WebException)
}
