package protocolmodel

/** A push: where it came from, its headers' result fields and its body. */
data class ProtocolMessage(
    val serviceName: String,
    val functionName: String,
    val context: String,
    val traceId: String,
    val headers: Map<String, String>,
    val code: Int,
    val message: String,
    val tips: String,
    val data: ByteArray
)

/** An answer: [subCode] is the server's x-ResCode; the transport's [code] is 0 (it answered). */
data class ProtocolResult<T>(
    val serviceName: String,
    val functionName: String,
    val context: String,
    val traceId: String,
    val headers: Map<String, String>,
    val subCode: Int,
    val message: String,
    val tips: String,
    val data: T,
    val size: Int
) {
    val code: Int get() = 0
}

/** A failure: the transport's [code] and [desc], and the server's x-Res fields. */
data class ProtocolError(
    val serviceName: String,
    val functionName: String,
    val context: String,
    val traceId: String,
    val headers: Map<String, String>,
    val code: Int,
    val desc: String,
    val subCode: Int,
    val subMsg: String,
    val tips: String
)

/** A digit group to subscribe: its type and id. */
data class DigitGroupItem(val digit: Int, val group: Long)
