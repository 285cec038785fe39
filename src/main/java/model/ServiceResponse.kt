package model

/**
 * The answer of a MessageNano request, [nanoData] decoded. Its readers also call it [data],
 * [message] or data(); rpc.ServiceResponse, rpc.RpcResponse and response.ServiceResponse are this
 * class.
 */
class ServiceResponse<T>(
    val context: String,
    val uid: Long,
    val token: String,
    val serviceName: String,
    val functionName: String,
    val nanoData: T,
    val headers: Map<String, String>,
    val traceId: String
) {
    val data: T get() = nanoData
    val message: T get() = nanoData

    fun data(): T = nanoData

    override fun toString() = "ServiceResponse($serviceName.$functionName, traceId=$traceId, $nanoData)"
}
