package turnover.yrpc

/** The props service, which answers the prop lookups by app id. */
object PropService {
    fun serviceName() = "TurnoverPropSvcYrpcService"
}
