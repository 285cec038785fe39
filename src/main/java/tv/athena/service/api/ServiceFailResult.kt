package tv.athena.service.api

/**
 * Why a request failed: [resultCode] is the server's or transport's code, [errorType] an
 * [ErrorType] value for failures found on this side.
 */
data class ServiceFailResult(
    val resultCode: Int,
    val sdkResCode: Int,
    val errorType: Int,
    val description: String,
    val requestId: Long,
    val traceId: String = ""
) {
    enum class ErrorType(val value: Int) {
        SERVER_PARSE_FAILED(1)
    }

    fun ﶻ(): Int = resultCode
}
