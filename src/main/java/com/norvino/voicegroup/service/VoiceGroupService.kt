package com.norvino.voicegroup.service

import com.google.protobuf.MessageLite
import com.google.protobuf.Parser
import com.irpcservice.IRPCService
import com.irpcservice.RPCParam
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** The voice groups' calls to the server go over this transport. */
object VoiceGroupService {
    private const val SERVICE = "familySvc"

    var rpcService: IRPCService? = null
        private set

    fun init(rpcService: IRPCService) {
        this.rpcService = rpcService
    }

    /** Sends [req] to the family service's [function]: the answer read by [parser], or null and the failure's text. */
    suspend fun <T> request(function: String, req: MessageLite, parser: Parser<T>): Pair<T?, String?> =
        suspendCancellableCoroutine { cont ->
            val param = RPCParam.Builder(SERVICE).setFuncName(function).setProtoData(req.toByteArray()).build()
            rpcService?.rpc(param, { _, _, message -> cont.resume(parser.parseFrom(message.body.data) to null) },
                { _, _, code, _ -> cont.resume(null to code.desc) }) ?: cont.resume(null to null)
        }
}
