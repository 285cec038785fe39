package model

/** The answer of a data request: its bytes [data], encoded as [protoType]. */
class ServiceDataResponse(
    val context: String,
    val uid: Long,
    val token: String,
    val serviceName: String,
    val functionName: String,
    val data: ByteArray,
    val protoType: String,
    val traceId: String,
    val headers: Map<String, String>
)
