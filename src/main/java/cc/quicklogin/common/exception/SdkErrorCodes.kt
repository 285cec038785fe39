package cc.quicklogin.common.exception

/**
 * The SDK's error codes.
 */
open class SdkErrorCodes {
    companion object {
        @JvmField
        val defaultError = WebException(-1, "unknown error")
    }
}
