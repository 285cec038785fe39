/*
 * Decodes a successful RPC reply into the message type the caller expects and reports it through
 * IProtocolCallback. callback.get() supplies the empty instance that the body bytes are merged
 * into, so the caller chooses the result type. A missing body counts as zero bytes, which yields a
 * message with default field values and a recorded size of 0. Any exception while decoding or
 * building the result becomes a ProtocolError with the fixed code 8888 and the text "parse fail".
 */
package com.lorranex.turnover.service

import com.google.protobuf.nano.MessageNano
import com.irpcservice.IRPCService
import com.irpcservice.Message
import com.irpcservice.ServiceId
import com.lorranex.turnover.protocol.service.IProtocolCallback
import protocolmodel.ProtocolResult
import logging.ProtocolLogger
import protocolmodel.ProtocolError

internal class RpcSuccessWrapper<T : MessageNano?>(
    val callback:IProtocolCallback<T>,
    val requestId: String) : IRPCService.IRPCSuccess{


    override fun onCallback(seqId: Long, serviceId: ServiceId, responseMsg: Message) {
        val response = try {
            val dataInstance = callback.get()
            val result = MessageNano.mergeFrom(dataInstance, responseMsg?.body?.data ?: ByteArray(0))
            val protobufMessage = ProtocolResult(
                serviceId.serviceName,
                serviceId.functionName,
                responseMsg.context,
                responseMsg.traceId,
                responseMsg.headers,
                responseMsg.headers["x-ResCode"]?.toInt() ?: 0,
                responseMsg.headers["x-ResMsg"] ?: "",
                responseMsg.headers["x-ResTips"] ?: "",
                result,
                responseMsg?.body?.data?.size ?: 0)
            ProtocolLogger.debug( "ProtocolDataSender","response:${requestId} onProtocolSuccess \n$protobufMessage")

            // The success call sits outside the try, so an exception thrown by onProtocolSuccess
            // does not reach onProtocolFail.
            protobufMessage

        }catch (e:Exception){
            val protobufError = ProtocolError(
                serviceId.serviceName,
                serviceId.functionName,
                responseMsg.context,
                responseMsg.traceId,
                responseMsg.headers,
                8888,
                "parse fail",
                responseMsg.headers["x-ResCode"]?.toIntOrNull() ?: 0,
                responseMsg.headers["x-ResMsg"] ?: "",
                responseMsg.headers["x-ResTips"] ?: ""
            )
            callback.onProtocolFail(protobufError,e)
            ProtocolLogger.error("ProtocolDataSender","response:${requestId} onProtocolSuccess fail \n$protobufError")
            // Returning here means a failed decode never also reaches onProtocolSuccess.
            return
        }
        callback.onProtocolSuccess(response)
    }
}
