/*
 * Adapts an IRPCService to IProtocolSender. Outgoing requests are serialized from nano protobuf
 * messages into RPCParam objects, and their replies reach the caller's IProtocolCallback through
 * RpcSuccessWrapper and RpcFailedWrapper. Group subscribe and unsubscribe calls convert their
 * inputs where needed and wrap the caller's success and failure listeners in small adapter
 * classes. Incoming pushes reach listener adapters registered on the service, which hand each
 * message either to dispatchMessage as a raw ProtocolMessage or to dispatchPbMessage as a decoded
 * typed message. Every operation goes through mService, so while it is null every method returns
 * without doing anything.
 */
package com.lorranex.turnover.service

import com.google.protobuf.nano.MessageNano
import com.irpcservice.DigitGroup
import com.irpcservice.IRPCService
import com.irpcservice.Message
import com.irpcservice.RPCParam
import com.irpcservice.ServiceId
import com.lorranex.turnover.protocol.IProtocolSender
import com.lorranex.turnover.protocol.service.IProtocolCallback
import com.lorranex.turnover.protocol.service.ISubFailed
import com.lorranex.turnover.protocol.service.ISubSuccess
import com.lorranex.turnover.protocol.service.ProtocolMessageListener
import com.lorranex.turnover.protocol.service.ProtocolPbListener
import turnoverproto.ConsumeConfirmMessage
import turnoverproto.CurrencyChargeMessage
import turnoverproto.CurrencyOrPropsUpdateMessage
import turnoverproto.GiftBagAddMessage
import turnoverproto.PropComboFinishMessage
import turnoverproto.PropUsedMessage
import turnoverproto.PropUsedMultipleMessage
import logging.ProtocolLogger
import protocolmodel.DigitGroupItem
import protocolmodel.ProtocolMessage

class ProtocolSender : IProtocolSender {

    constructor(serviceImpl: IRPCService?) {
        mService = serviceImpl
    }

    /**
     * Exposed as a plain Java field, so it can be replaced after construction; every method reads
     * it at call time, so a new value affects only later calls.
     */
    @JvmField
    var mService: IRPCService? = null

    override fun addMessageListener(listener: ProtocolMessageListener?) {
        // Each call registers a separate adapter object; plain pushes and digit-group pushes both
        // reach dispatchMessage, and the group argument is discarded.
        mService?.addMessageListener(object : IRPCService.MessageListener {
            override fun onRecv(serviceId: ServiceId?, msg: Message?) {
                dispatchMessage(listener, serviceId, msg)
            }

            override fun onRecv(serviceId: ServiceId?, group: DigitGroup?, msg: Message?) {
                dispatchMessage(listener, serviceId, msg)
            }

            // Pushes for string groups are ignored by this adapter, so they never reach the
            // listener.
            override fun onRecv(serviceId: ServiceId?, group: String?, msg: Message?) {
            }

        })
    }

    override fun <T : MessageNano?> send(
        requestId: String,
        userId: String?,
        serviceName: String,
        funcName: String,
        protoData: MessageNano,
        headers: Map<String, String>,
        callback: IProtocolCallback<T>
    ) {
        ProtocolLogger.debug(
            "ProtocolDataSender",
            "request:$requestId $serviceName $funcName \n$protoData"
        )

        // requestId is set as the RPC context and is also handed to both wrappers, which use it
        // only in their log lines.
        val requestBuilder = RPCParam.Builder(serviceName)
            .setContext(requestId)
            .setFuncName(funcName)
            .setHeaders(headers)
            .setProtoData(MessageNano.toByteArray(protoData))
            .setRetryTimes(2L)
            .setTimeout(30 * 1000L)
        val requestParam = requestBuilder.build()
        // Success and failure go to the same callback through separate wrappers; if mService is
        // null, nothing is sent and the callback is never invoked.
        mService?.rpc(
            requestParam,
            RpcSuccessWrapper(
                callback,
                requestId
            ),
            RpcFailedWrapper(
                callback,
                requestId
            )
        )

    }
    override fun subscribeDigitGroups(
        groups: MutableList<DigitGroupItem>,
        success: ISubSuccess?,
        failed: ISubFailed?
    ) {
        // Converts each DigitGroupItem into the service's DigitGroup and widens digit to Long; an
        // empty input list is passed on as an empty list.
        val list = ArrayList<DigitGroup>()
        for(p in groups){
            list.add(DigitGroup(p.digit.toLong(),p.group))
        }
        mService?.subscribeDigitGroups(
            list,
            SubscribeDigitSuccessWrapper(success),
            SubscribeDigitFailedWrapper(failed)
        )
    }

    /**
     * String groups need no conversion, so the caller's list is passed straight through.
     */
    override fun subscribeStrGroups(groups: MutableList<String>, success: ISubSuccess?, failed: ISubFailed?) {
        mService?.subscribeStrGroups(
            groups,
            SubscribeStrSuccessWrapper(success),
            SubscribeStrFailedWrapper(failed)
        )
    }

    override fun unsubscribeDigitGroups(
        groups: MutableList<DigitGroupItem>,
        success: ISubSuccess?,
        failed: ISubFailed?
    ) {
        // Uses the same conversion as subscribeDigitGroups, so the same items map to the same
        // DigitGroup values when subscribing and unsubscribing.
        val list = ArrayList<DigitGroup>()
        for(p in groups){
            list.add(DigitGroup(p.digit.toLong(),p.group))
        }
        mService?.unsubscribeDigitGroups(
            list,
            UnsubscribeDigitSuccessWrapper(success),
            UnsubscribeDigitFailedWrapper(failed)
        )
    }

    override fun unsubscribeStrGroups(
        groups: MutableList<String>,
        success: ISubSuccess?,
        failed: ISubFailed?
    ) {
        mService?.unsubscribeStrGroups(
            groups,
            UnsubscribeStrSuccessWrapper(success),
            UnsubscribeStrFailedWrapper(failed)
        )
    }

    fun dispatchMessage(
        listener: ProtocolMessageListener?,
        serviceId: ServiceId?,
        msg: Message?
    ){
        // If any of the three values is null, the push is dropped without being logged.
        if(serviceId != null && msg != null && listener != null){

            // A missing or non-numeric x-ResCode becomes 0, and missing x-ResMsg or x-ResTips become "".
            val protobufMessage = ProtocolMessage(
                serviceId.serviceName,
                serviceId.functionName,
                msg.context,
                msg.traceId,
                msg.headers,
                msg.headers["x-ResCode"]?.toIntOrNull() ?: 0,
                msg.headers["x-ResMsg"] ?: "",
                msg.headers["x-ResTips"] ?: "",
                msg.body.data)
            listener.onRecv(protobufMessage)
        }
    }

    // Decodes unicast/broadcast protobuf pushes and forwards them to the matching listener callback
    fun dispatchPbMessage(
        listener: ProtocolPbListener?,
        serviceId: ServiceId?,
        msg: Message?
    ){
        if(serviceId != null && msg != null){
            // Routing is by service name and then by function name; any other combination, or a
            // null listener, leaves the body undecoded and calls nothing.
            when(serviceId?.serviceName){
                "TurnoverPbUnicast"->{

                    when(serviceId?.functionName){
                        "CurrencyCharge"->{
                            if(listener != null){
                                // mergeFrom fills a fresh instance from the raw body bytes;
                                // nothing in this method catches a parse failure, so it propagates
                                // to the caller of onRecv.
                                val message = MessageNano.mergeFrom(CurrencyChargeMessage(),msg.body.data)
                                listener.onCurrencyCharge(message)
                            }
                        }
                        "GiftBagAdd"->{
                            if(listener != null){
                                val message = MessageNano.mergeFrom(GiftBagAddMessage(),msg.body.data)
                                listener.onGiftBagAdd(message)
                            }
                        }
                        "CurrencyOrPropsUpdate"->{
                            if(listener != null){
                                val message = MessageNano.mergeFrom(CurrencyOrPropsUpdateMessage(),msg.body.data)

                                listener.onCurrencyOrPropsUpdate(message)
                            }
                        }
                    }
                }
                "TurnoverPbBroadcast"->{
                    when(serviceId?.functionName){
                        "PropComboFinish"->{
                            if(listener != null){
                                val message = MessageNano.mergeFrom(PropComboFinishMessage(),msg.body.data)
                                listener.onPropComboFinish(message)
                            }
                        }
                        "PropUsed"->{
                            if(listener != null){
                                val message = MessageNano.mergeFrom(PropUsedMessage(),msg.body.data)
                                // PropUsed is delivered through onUsed and PropUsedMultiple
                                // through onUsedMultiple, so these callback names differ from the
                                // function names.
                                listener.onUsed(message)
                            }
                        }
                        "PropUsedMultiple"->{
                            if(listener != null){
                                val message = MessageNano.mergeFrom(PropUsedMultipleMessage(),msg.body.data)
                                listener.onUsedMultiple(message)
                            }

                        }
                        "ConsumeConfirm"->{
                            if(listener != null){
                                val message = MessageNano.mergeFrom(ConsumeConfirmMessage(),msg.body.data)
                                listener.onConsumeConfirm(message)
                            }

                        }
                    }
                }
            }
        }
    }


    override fun addMessageListener(listener: ProtocolPbListener?) {
        // Uses the same registration pattern as the raw-listener overload, but dispatchPbMessage
        // decodes each push into a typed message; string-group pushes are again ignored.
        mService?.addMessageListener(object : IRPCService.MessageListener {
            override fun onRecv(serviceId: ServiceId?, msg: Message?) {
                dispatchPbMessage(listener, serviceId, msg)
            }

            override fun onRecv(serviceId: ServiceId?, group: DigitGroup?, msg: Message?) {
                dispatchPbMessage(listener, serviceId, msg)
            }

            override fun onRecv(serviceId: ServiceId?, group: String?, msg: Message?) {
            }

        })
    }

    companion object


}
