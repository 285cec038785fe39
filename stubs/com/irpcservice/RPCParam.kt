// Stand-in for the RPC transport SDK (not available): one request, built by its Builder.
package com.irpcservice

class RPCParam private constructor(builder: Builder) {
    val serviceName = builder.serviceName
    val funcName = builder.funcName
    val context = builder.context
    val traceId = builder.traceId
    val headers: Map<String, String> = HashMap(builder.headers)
    val routeArgs: Map<String, String> = HashMap(builder.routeArgs)
    val protoType = builder.protoType
    val protoData = builder.protoData
    val timeout = builder.timeout
    val retryTimes = builder.retryTimes

    class Builder(internal val serviceName: String) {
        internal var funcName = ""
        internal var context = ""
        internal var traceId = ""
        internal var headers: Map<String, String> = emptyMap()
        internal var routeArgs: Map<String, String> = emptyMap()
        internal var protoType = "protobuf"
        internal var protoData = ByteArray(0)
        internal var timeout = 10_000L
        internal var retryTimes = 0L

        fun setFuncName(funcName: String) = apply { this.funcName = funcName }
        fun setContext(context: String) = apply { this.context = context }
        fun setTraceId(traceId: String) = apply { this.traceId = traceId }
        fun setHeaders(headers: Map<String, String>) = apply { this.headers = headers }
        fun setRouteArgs(routeArgs: Map<String, String>) = apply { this.routeArgs = routeArgs }
        fun setProtoType(protoType: String) = apply { this.protoType = protoType }
        fun setProtoData(protoData: ByteArray) = apply { this.protoData = protoData }
        fun setTimeout(timeout: Long) = apply { this.timeout = timeout }
        fun setRetryTimes(retryTimes: Long) = apply { this.retryTimes = retryTimes }
        fun build() = RPCParam(this)
    }
}
