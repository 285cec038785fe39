/*
 * Turns an RPC failure into a ProtocolError and reports it to the request's callback. The
 * service's Code supplies the error value and its description. The x-ResCode, x-ResMsg and
 * x-ResTips headers of the request message supply the rest, defaulting to 0 and empty strings. The
 * callback runs before the error is logged.
 */
package com.lorranex.turnover.service

import com.irpcservice.Code
import com.irpcservice.IRPCService
import com.irpcservice.Message
import com.irpcservice.ServiceId
import com.lorranex.turnover.protocol.service.IProtocolCallback
import logging.ProtocolLogger
import protocolmodel.ProtocolError

internal class RpcFailedWrapper(
    val callback:IProtocolCallback<*>,
    val requestId: String
): IRPCService.IRPCFailed{
    override fun onCallback(seqId: Long, serviceId: ServiceId, code: Code, requestMsg: Message) {
        val protobufError = ProtocolError(
            serviceId.serviceName,
            serviceId.functionName,
            requestMsg.context,
            requestMsg.traceId,
            requestMsg.headers,
            code.value,
            code.desc,
            requestMsg.headers["x-ResCode"]?.toIntOrNull() ?: 0,
            requestMsg.headers["x-ResMsg"] ?: "",
            requestMsg.headers["x-ResTips"] ?: "")
        // The Exception carries the Code description as its message, or an empty string if there
        // is none.
        callback.onProtocolFail(protobufError,Exception(code?.desc ?: ""))
        ProtocolLogger.error("ProtocolDataSender","response:${requestId} onProtocolFail fail \n$protobufError")
    }

}
