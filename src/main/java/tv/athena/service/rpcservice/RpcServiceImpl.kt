/*
 * Adapts an IRPCService instance to the IService interface. Requests go out through rpcService.rpc
 * and subscriptions through its group subscribe calls, while incoming messages and status changes
 * come back as events posted on the Sly bus. start stores the common headers and route arguments
 * that later requests use, and registers the event and message listeners once. The service's login
 * state and its connection state both feed a single cached connectStatus, and a ConnectStatusEvent
 * is posted only when that cached value changes. Each send variant builds an RPCParam, applies an
 * optional per-callback RetryStrategy, and turns the library's success or failure callback into
 * the caller's response or a ServiceFailResult.
 */
package tv.athena.service.rpcservice

import com.google.protobuf.nano.InvalidProtocolBufferNanoException
import com.google.protobuf.nano.MessageNano
import com.irpcservice.Code
import com.irpcservice.DigitGroup
import com.irpcservice.IRPCService
import com.irpcservice.Message
import com.irpcservice.RPCParam
import com.irpcservice.ServiceId
import java.util.concurrent.ConcurrentHashMap
import tv.athena.core.sly.Sly
import tv.athena.service.api.ConnectStatus
import tv.athena.service.api.IBindCallback
import tv.athena.service.api.IByteArrayCallback
import tv.athena.service.api.IByteArrayCusRetryCallback
import tv.athena.service.api.IDataCallback
import tv.athena.service.api.IDataCusRetryCallback
import tv.athena.service.api.IMessageCallback
import tv.athena.service.api.IMessageCusRetryCallback
import tv.athena.service.api.ISubscribeGroupTypeCallback
import tv.athena.service.api.IUnPack
import tv.athena.service.api.IUnbindCallback
import tv.athena.service.api.ServiceFailResult
import tv.athena.service.api.hide.IService
import log.Logger
import event.ChatEvent
import event.ConnectStatusEvent
import event.DigitGroupBroadcastEvent
import event.StrBroadcastEvent
import model.CurrencyChargeMessage
import model.ServiceDataResponse
import model.ServiceResponse
import model.ServiceUnPackResponse

class RpcServiceImpl(service: IRPCService) : IService {

    companion object {
        private const val TAG = "RpcServiceImpl"
    }

    /**
     * Receiver for kick-off notifications. setKickByService writes it and the onKickoff listener
     * reads it, so a kick that arrives before it is set is only logged.
     */
    private var kickCallback: IBindCallback? = null

    private val rpcService: IRPCService = service
    /**
     * Last status derived from either state source. It starts as UNKNOWN and is what
     * getConnectStatus returns. Both handleStateChanged and handleConnectionChanged write it, so
     * whichever one reported last decides the value.
     */
    private var connectStatus= ConnectStatus.UNKNOWN
    /**
     * Headers copied in by start and merged, under the per-call headers, into the request of every
     * send variant.
     */
    private val commonHeaders = ConcurrentHashMap<String, String>()
    /**
     * Route arguments copied in by start; only the MessageNano send variant attaches them to its
     * request.
     */
    private val routeArgs = ConcurrentHashMap<String, String>()

    /**
     * Guards start so the event and message listeners are registered once; later start calls still
     * refresh the headers and the status.
     */
    private var listenersAdded = false

    override fun bind(uid: Long, sid: Int, lp: (Long) -> ByteArray, callback: IBindCallback) {
        Logger.i(TAG, "bind $uid $sid $lp $callback ")
    }

    override fun unbind(callback: IUnbindCallback) {
        Logger.i(TAG, "unbind $callback")
    }

    /**
     * Stores the session headers and routing arguments, reconciles the status with the service's
     * current state, and on the first call only registers listeners that turn service callbacks
     * into Sly events.
     */
    override fun start(
        asid: Long,
        version: String,
        yyid: String,
        signature: Int,
        commonHeaders: Map<String, String>,
        routeArgs: Map<String, String>,
        optParams: Int
    ) {
        Logger.i(TAG, "start $asid $version $yyid $signature $commonHeaders $routeArgs")
        // Clearing before putAll means keys left out of a later start call do not linger from an
        // earlier one.
        this.commonHeaders.clear()
        this.commonHeaders.putAll(commonHeaders)
        this.routeArgs.clear()
        this.routeArgs.putAll(routeArgs)
        // Syncs the cached status from the service's current state before any listener exists, so
        // a connection that is already up when start runs is reported. The connection state is
        // applied second, so its mapping is what stays in connectStatus when both are present:
        // LOGED_IN first gives BINDED, then CONNECTED replaces it with CONNECTED and posts a
        // second event.
        rpcService.state?.let {
            handleStateChanged(it)
        }
        rpcService.connectionState?.let {
            handleConnectionChanged(it)
        }
        if (listenersAdded) return
        listenersAdded = true
        rpcService.addEventListener(object : IRPCService.EventListener {
            override fun onTokenEvent(seq: Long, event: Int, reason: String?) {
                Logger.i(TAG, "onTokenEvent $seq $event $reason")
            }

            // A null connection state is logged and ignored, which leaves connectStatus unchanged.
            override fun onConnectionChanged(state: IRPCService.ConnectionState?) {
                Logger.i(TAG, "onConnectionChanged connState:${state?.name},${state?.ordinal}")
                if (state != null) {
                    handleConnectionChanged(state)
                }
            }

            override fun onKickoff(linkinfo: Int, uid: String?, reason: Long) {
                Logger.i(TAG, "onKickoff $linkinfo $uid $reason")
                // Passes reason first and linkinfo second, the reverse of the listener's order. A
                // null uid becomes an empty string, and nothing happens if setKickByService was
                // never called.
                kickCallback?.onKickOut(reason, linkinfo, uid ?: "")
            }

            override fun onStateChanged(fromState: IRPCService.State?, toState: IRPCService.State?) {
                Logger.i(
                    TAG,
                    "onStateChanged fromState: ${fromState?.name},${fromState?.ordinal} $toState:${toState?.name},${toState?.ordinal}"
                )
                // Only the target state is used; fromState is only logged.
                if (toState != null) {
                    handleStateChanged(toState)
                }
            }

        })

        rpcService.addMessageListener(object : IRPCService.MessageListener {

            // Unicast delivery. Each field missing from serviceId or msg falls back to an empty
            // string or an empty byte array, so subscribers get non-null values, and the leading
            // 0L is a fixed value.
            override fun onRecv(serviceId: ServiceId?, msg: Message?) {
                val ev = ChatEvent(
                    0L,
                    serviceId?.serviceName ?: "",
                    serviceId?.functionName ?: "",
                    msg?.body?.data ?: ByteArray(0)
                )
                Sly.post(ev)
                Logger.i(TAG, "sent unicast $ev $serviceId")
            }

            // String-topic broadcast, with the same fallbacks as the unicast overload; a null
            // topic is posted as an empty string.
            override fun onRecv(serviceId: ServiceId?, topic: String?, msg: Message?) {
                val ev = StrBroadcastEvent(
                    0L,
                    topic ?: "",
                    serviceId?.serviceName ?: "",
                    serviceId?.functionName ?: "",
                    msg?.body?.data ?: ByteArray(0)
                )
                Sly.post(ev)
                Logger.i(TAG, "sent broadcast $ev $serviceId $topic")
            }

            // Numeric-group broadcast. The group type and id are unpacked into the event and
            // default to 0 when topic is null, matching the type/id pairs that subscribeBroadcast
            // registers.
            override fun onRecv(serviceId: ServiceId?, topic: DigitGroup?, msg: Message?) {
                val ev = DigitGroupBroadcastEvent(
                    0L,
                    topic?.type ?: 0L,
                    topic?.id ?: 0L,
                    serviceId?.serviceName ?: "",
                    serviceId?.functionName ?: "",
                    msg?.body?.data ?: ByteArray(0)
                )
                Sly.post(ev)
                Logger.i(TAG, "sent broadcast $ev $serviceId $topic")
            }
        })

    }

    /**
     * Replaces any earlier receiver, so onKickoff notifies only the latest one.
     */
    override fun setKickByService(callback: IBindCallback) {
        kickCallback = callback
    }

    /**
     * Returns the cached value kept up to date by the two handlers, without querying rpcService.
     */
    override fun getConnectStatus(): ConnectStatus {
        return connectStatus
    }

    /**
     * Maps the transport-level connection state; any value other than the three listed becomes
     * UNKNOWN.
     */
    private fun handleConnectionChanged(it: IRPCService.ConnectionState) {
        Logger.i(TAG, "handleConnectionChanged ${it.name} ${it.ordinal}")
        // For example, DISCONNECTED maps to CLOSED, the same status that handleStateChanged gives
        // for UNAVAILABLE.
        val tempState = when (it) {
            IRPCService.ConnectionState.CONNECTING -> ConnectStatus.CONNECTING
            IRPCService.ConnectionState.CONNECTED -> ConnectStatus.CONNECTED
            IRPCService.ConnectionState.DISCONNECTED -> ConnectStatus.CLOSED
            else -> ConnectStatus.UNKNOWN
        }
        // Posts only on a change, so repeated reports of the same state produce one event. For
        // example, the sequence CONNECTING, CONNECTING, CONNECTED posts twice.
        if (connectStatus != tempState) {
            connectStatus = tempState
            val ev = ConnectStatusEvent(
                connectStatus
            )
            Sly.post(ev)
            Logger.i(TAG, "Sevice Status: Sly post messsage $ev")
        }
    }

    /**
     * Maps the session state. ANONYMOUS and LOGGING_IN both count as CONNECTED, and only LOGED_IN
     * reaches BINDED.
     */
    private fun handleStateChanged(toState: IRPCService.State) {
        Logger.i(TAG, "handleStateChanged ${toState.name} ${toState.ordinal}")
        val tempState = when (toState) {
            IRPCService.State.ANONYMOUS -> {
                ConnectStatus.CONNECTED
            }
            IRPCService.State.CONNECTING -> {
                ConnectStatus.CONNECTING
            }
            IRPCService.State.UNAVAILABLE -> {
                ConnectStatus.CLOSED
            }
            IRPCService.State.LOGED_IN -> {
                ConnectStatus.BINDED
            }
            IRPCService.State.LOGGING_IN -> {
                ConnectStatus.CONNECTED
            }
            else -> ConnectStatus.UNKNOWN
        }
        // Uses the same change check on the shared field as handleConnectionChanged, so going from
        // LOGGING_IN to ANONYMOUS posts nothing because both map to CONNECTED.
        if (connectStatus != tempState) {
            connectStatus = tempState
            val ev = ConnectStatusEvent(
                connectStatus
            )
            Sly.post(ev)
            Logger.i(TAG, "Sevice Status: Sly post messsage $ev")
        }
    }

    /**
     * Timeout and retry count read from a custom-retry callback. A value of -1 in either field
     * means it is not set, and the request builder keeps its default for that field. toString is
     * what the send logs print.
     */
    class RetryStrategy(val timeOut: Long, val retryTimes: Long) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return other is RetryStrategy &&
                    timeOut == other.timeOut &&
                    retryTimes == other.retryTimes
        }

        /**
         * Combines both fields with the usual 31 multiplier, so strategies that are equal under
         * equals get equal hashes.
         */
        override fun hashCode(): Int {
            var result = timeOut.hashCode()
            result = 31 * result + retryTimes.hashCode()
            return result
        }

        override fun toString(): String {
            return "timeOut =$timeOut,retryTimes=$retryTimes"
        }

    }

    /**
     * Sends raw bytes and decodes the reply through the unpacker the callback provides. The reply
     * object is taken from callback.get() and cast to IUnPack.
     */
    override fun <K> send(
        context: String,
        serverName: String,
        funcName: String,
        protoData: ByteArray,
        headers: Map<String, String>,
        callback: IByteArrayCallback<K>
    ) where K : IUnPack {
        // Common headers go in first and per-call headers second, so a key present in both takes
        // the per-call value.
        val reqHeaders = HashMap<String, String>()
        reqHeaders.putAll(commonHeaders)
        reqHeaders.putAll(headers)
        // Null for plain callbacks; in that case no timeout or retry count is set, and the
        // builder's defaults apply.
        val retryStrategy = toByteArrayRetryStrategy(callback)

        val param = RPCParam.Builder(serverName)
            .setContext(context)
            .setFuncName(funcName)
            .setHeaders(reqHeaders)
            .setProtoData(protoData)

        //优先采用调用方setTimeout和setRetryTimes,如果设置了其中一个为-1,采用默认值
        retryStrategy?.run {
            // Each field is applied on its own, so RetryStrategy(5000, -1) sets only the timeout
            // and RetryStrategy(-1, 2) sets only the retry count.
            if (timeOut != -1L) {
                param.setTimeout(timeOut)
            }
            if (retryTimes != -1L) {
                param.setRetryTimes(retryTimes)
            }
        }

        rpcService.rpc(param.build(), object : IRPCService.IRPCSuccess {
            override fun onCallback(requestId: Long, id: ServiceId?, message: Message?) {
                Logger.d(
                    TAG,
                    "send on IRPCSuccess serverName:$serverName ,funcName:$funcName ,requestId:$requestId "
                            + ",mTraceId:${message?.traceId}" + ",retryStrategy:$retryStrategy"
                )
                try {
                    // The cast, unPack and onMessageSuccess all sit inside the try. An exception
                    // from any of them, including one thrown by the caller's own success handler,
                    // is reported through onMessageFail as SERVER_PARSE_FAILED.
                    val unpack = callback.get() as IUnPack
                    // A null body is passed as an empty array, so the unpacker decides whether an
                    // empty reply is acceptable. A false return counts as a parse failure without
                    // any exception.
                    if (unpack.unPack(message?.body?.data ?: ByteArray(0))) {
                        // uid and token are fixed here as 0 and empty, and the filled unpacker
                        // itself is returned as ts3Data.
                        callback.onMessageSuccess(
                            ServiceUnPackResponse(
                                context = message?.context ?: "",
                                uid = 0,
                                traceId = message?.traceId ?: "",
                                token = "",
                                serviceName = id?.serviceName ?: "",
                                functionName = id?.functionName ?: "",
                                ts3Data = unpack,
                                headers = message?.headers ?: emptyMap()
                            )
                        )
                    } else {
                        callback.onMessageFail(
                            ServiceFailResult(
                                0,
                                0,
                                ServiceFailResult.ErrorType.SERVER_PARSE_FAILED.value,
                                "Parse message fail.msg: $protoData",
                                requestId
                            ), Exception("parse result is false.")
                        )
                    }

                } catch (e: Exception) {
                    Logger.e(TAG, "unpack fail", e)
                    callback.onMessageFail(
                        ServiceFailResult(
                            0,
                            0,
                            ServiceFailResult.ErrorType.SERVER_PARSE_FAILED.value,
                            "Parse message fail.msg: $protoData",
                            requestId
                        ), e
                    )
                }
            }

        }, object : IRPCService.IRPCFailed {
            override fun onCallback(
                requestId: Long,
                id: ServiceId?,
                code: Code?,
                message: Message?
            ) {
                Logger.w(
                    TAG,
                    "send on IRPCFailed requestId: $requestId" + ",mTraceId:${message?.traceId}" +
                            ", code: ${code?.value} mDesc:${code?.desc}" + ",retryStrategy:$retryStrategy"
                )
                // A missing code is reported as -1, and the code's description is also used as the
                // exception message. The trace id is carried on this failure path but not on the
                // parse-failure paths above.
                callback.onMessageFail(
                    ServiceFailResult(
                        code?.value ?: -1,
                        0,
                        0,
                        code?.desc ?: "",
                        requestId,
                        message?.traceId ?: ""
                    ), Exception(code?.desc ?: "")
                )
            }
        })
    }

    /**
     * Passes the reply through undecoded, for callers that handle the bytes themselves.
     */
    override fun send(
        context: String,
        serverName: String,
        funcName: String,
        protoData: ByteArray,
        protoType: String,
        traceId: String,
        headers: Map<String, String>,
        callback: IDataCallback
    ) {
        val reqHeaders = HashMap<String, String>()
        reqHeaders.putAll(commonHeaders)
        reqHeaders.putAll(headers)
        // Follows the same rule as the byte-array variant: null unless the callback implements
        // IDataCusRetryCallback.
        val retryStrategy = toRetryStrategy(callback)

        // Unlike the other variants, the caller chooses the request's protoType and traceId.
        val param = RPCParam.Builder(serverName)
            .setContext(context)
            .setFuncName(funcName)
            .setHeaders(reqHeaders)
            .setProtoType(protoType)
            .setTraceId(traceId)
            .setProtoData(protoData)

        //优先采用调用方setTimeout和setRetryTimes,如果设置了其中一个为-1,采用默认值
        retryStrategy?.run {
            if (timeOut != -1L) {
                param.setTimeout(timeOut)
            }
            if (retryTimes != -1L) {
                param.setRetryTimes(retryTimes)
            }
        }
        rpcService.rpc(param.build(), object : IRPCService.IRPCSuccess {
            override fun onCallback(requestId: Long, id: ServiceId?, message: Message?) {
                Logger.d(
                    TAG,
                    "send on IRPCSuccess serverName:$serverName ,funcName:$funcName ,requestId:$requestId "
                            + ",mTraceId:${message?.traceId}" + ",retryStrategy:$retryStrategy"
                )
                try {
                    // No decoding happens here. The raw body bytes and the body's proto name go to
                    // the caller, with empty defaults when the message or body is null.
                    callback.onMessageSuccess(
                        ServiceDataResponse(
                            context = message?.context ?: "",
                            uid = 0,
                            token = "",
                            serviceName = id?.serviceName ?: "",
                            functionName = id?.functionName ?: "",
                            data = message?.body?.data ?: ByteArray(0),
                            protoType = message?.body?.proto ?: "",
                            traceId = message?.traceId ?: "",
                            headers = message?.headers ?: emptyMap()
                        )
                    )
                } catch (e: InvalidProtocolBufferNanoException) {
                    Logger.e(TAG, "unpack fail", e)
                    callback.onMessageFail(
                        ServiceFailResult(
                            0,
                            0,
                            ServiceFailResult.ErrorType.SERVER_PARSE_FAILED.value,
                            "Parse message fail.msg: $protoData",
                            requestId
                        ), e
                    )
                }
            }

        }, object : IRPCService.IRPCFailed {
            override fun onCallback(
                requestId: Long,
                id: ServiceId?,
                code: Code?,
                message: Message?
            ) {
                Logger.w(
                    TAG,
                    "send on IRPCFailed requestId: $requestId" + ",mTraceId:${message?.traceId}" +
                            ", code: ${code?.value} mDesc:${code?.desc}" + ",retryStrategy:$retryStrategy"
                )
                // The failure mapping is the same as in the byte-array variant: a missing code
                // becomes -1, and the trace id is kept.
                callback.onMessageFail(
                    ServiceFailResult(
                        code?.value ?: -1,
                        0,
                        0,
                        code?.desc ?: "",
                        requestId,
                        message?.traceId ?: ""
                    ), Exception(code?.desc ?: "")
                )
            }
        })
    }

    /**
     * Typed protobuf variant: both the request and the reply are MessageNano messages.
     */
    override fun <T : MessageNano> send(
        context: String,
        serverName: String,
        funcName: String,
        protoData: T,
        headers: Map<String, String>,
        callback: IMessageCallback<T>
    ) {
        val reqHeaders = HashMap<String, String>()
        reqHeaders.putAll(commonHeaders)
        reqHeaders.putAll(headers)
        val retryStrategy = toMessageRetryStrategy(callback)

        // Serializes the caller's message itself and fixes protoType to "protobuf". It is the only
        // variant that attaches the routeArgs stored by start.
        val param = RPCParam.Builder(serverName)
            .setContext(context)
            .setFuncName(funcName)
            .setHeaders(reqHeaders)
            .setProtoType("protobuf")
            .setRouteArgs(routeArgs)
            .setProtoData(MessageNano.toByteArray(protoData))

        //优先采用调用方setTimeout和setRetryTimes,如果设置了其中一个为-1,采用默认值
        retryStrategy?.run {
            if (timeOut != -1L) {
                param.setTimeout(timeOut)
            }
            if (retryTimes != -1L) {
                param.setRetryTimes(retryTimes)
            }
        }

        rpcService.rpc(param.build(), object : IRPCService.IRPCSuccess {
            override fun onCallback(requestId: Long, id: ServiceId?, message: Message?) {
                Logger.d(
                    TAG,
                    "send on IRPCSuccess serverName:$serverName ,funcName:$funcName ,requestId:$requestId "
                            + ",mTraceId:${message?.traceId}" + ",retryStrategy=$retryStrategy"
                )
                try {
                    // callback.get() provides the instance to fill. mergeFrom adds the reply's
                    // fields onto it, so fields already set on that instance and absent from the
                    // reply stay, and an empty or missing body leaves it unchanged.
                    val getMessageNano: MessageNano = callback.get()
                    MessageNano.mergeFrom(
                        getMessageNano,
                        message?.body?.data ?: ByteArray(0)
                    )
                    // The filled instance is cast back to T without a check. This response carries
                    // the trace id, unlike the byte-array success path.
                    callback.onMessageSuccess(
                        ServiceResponse(
                            context = message?.context ?: "",
                            uid = 0,
                            token = "",
                            serviceName = id?.serviceName ?: "",
                            functionName = id?.functionName ?: "",
                            nanoData = getMessageNano as T,
                            headers = message?.headers ?: emptyMap(),
                            traceId = message?.traceId ?: ""
                        )
                    )
                } catch (e: InvalidProtocolBufferNanoException) {
                    // Only malformed protobuf bytes reach this handler. Other exceptions,
                    // including one from onMessageSuccess, propagate out of this callback.
                    Logger.e(TAG, "unpack fail", e)
                    callback.onMessageFail(
                        ServiceFailResult(
                            0,
                            0,
                            ServiceFailResult.ErrorType.SERVER_PARSE_FAILED.value,
                            "Parse message fail.msg: $protoData",
                            requestId,
                            message?.traceId ?: ""
                        ), e
                    )
                }

            }

        }, object : IRPCService.IRPCFailed {
            override fun onCallback(
                requestId: Long,
                id: ServiceId?,
                code: Code?,
                message: Message?
            ) {
                Logger.w(
                    TAG,
                    "send on IRPCFailed requestId: $requestId" + ",mTraceId:${message?.traceId}" +
                            ", code: ${code?.value} mDesc:${code?.desc}" + ",retryStrategy=$retryStrategy"
                )
                callback.onMessageFail(
                    ServiceFailResult(
                        code?.value ?: -1,
                        0,
                        0,
                        code?.desc ?: "",
                        requestId,
                        message?.traceId ?: ""
                    ), Exception(code?.desc ?: "")
                )
            }
        })
    }

    override fun subscribeBroadcast(
        currencyChargeMessages: ArrayList<CurrencyChargeMessage>,
        callback: ISubscribeGroupTypeCallback
    ) {
        // Each CurrencyChargeMessage becomes one DigitGroup of its type and id, in list order; an
        // empty list is passed through as an empty subscription request.
        val digitGroups: MutableList<DigitGroup> = mutableListOf()
        for (currencyChargeMessage in currencyChargeMessages) {
            Logger.i(
                TAG, "subscribeBroadcast ${currencyChargeMessage.type}" +
                        " ${currencyChargeMessage.id}"
            )
            digitGroups.add(
                DigitGroup(
                    currencyChargeMessage.type,
                    currencyChargeMessage.id
                )
            )
        }
        rpcService.subscribeDigitGroups(
            digitGroups, object : IRPCService.ISubSuccess {
                // The library's trace id and context are only logged; the caller always receives
                // an empty context and seq 0.
                override fun onCallback(traceID: Long, context: String) {
                    Logger.i(TAG, "subscribeBroadcast ISubSuccess requestId:$traceID,traceId:$context")
                    callback.onSuccess(context = "", seq = 0)
                }
            },
            object : IRPCService.ISubFailed {
                override fun onCallback(traceID: Long, code: Code?, context: String) {
                    Logger.w(
                        TAG, "subscribeBroadcast fail requestId:$traceID,traceId:$context, " +
                                "resultCode:${code?.value}, resultDesc:${code?.desc}"
                    )
                    // A missing code becomes 0 here, not -1 as in the send failures.
                    callback.onFail(
                        result = ServiceFailResult(
                            code?.value ?: 0,
                            0,
                            0,
                            code?.desc ?: "",
                            traceID,
                            context
                        ),
                        e = Exception(code?.desc ?: "")
                    )
                }
            })
    }

    override fun unsubscribeBroadcast(
        currencyChargeMessages: ArrayList<CurrencyChargeMessage>,
        callback: ISubscribeGroupTypeCallback
    ) {
        // Builds the same type/id pairs as subscribeBroadcast, so a group can be removed with the
        // same messages that were used to add it.
        val digitGroups: MutableList<DigitGroup> = mutableListOf()
        for (currencyChargeMessage in currencyChargeMessages) {
            Logger.i(
                TAG, "unsubscribeBroadcast " +
                        "${currencyChargeMessage.type} ${currencyChargeMessage.id}"
            )
            digitGroups.add(
                DigitGroup(
                    currencyChargeMessage.type,
                    currencyChargeMessage.id
                )
            )
        }
        rpcService.unsubscribeDigitGroups(
            digitGroups,
            object : IRPCService.ISubSuccess {
                override fun onCallback(traceID: Long, context: String) {
                    Logger.i(TAG, "unsubscribeBroadcast ISubSuccess requestId:$traceID,traceId:$context")
                    // As with subscribing, the caller gets an empty context and seq 0 whatever the
                    // library returned.
                    callback.onSuccess(context = "", seq = 0)
                }
            },
            object : IRPCService.ISubFailed {
                override fun onCallback(traceID: Long, code: Code?, context: String) {
                    Logger.w(
                        TAG, "unsubscribeBroadcast fail requestId:$traceID,traceId:$context, " +
                                "resultCode:${code?.value},resultDesc:${code?.desc}"
                    )
                    callback.onFail(
                        result = ServiceFailResult(
                            code?.value ?: 0,
                            0,
                            0,
                            code?.desc ?: "",
                            traceID,
                            context
                        ),
                        e = Exception(code?.desc ?: "")
                    )
                }
            })
    }

    /**
     * Reads the custom retry settings. The timeout comes from the "timeout" key, with -1 when it
     * is absent, and the retry count is the size of the list under "retrystrategy". For example, a
     * three-entry list and no timeout give RetryStrategy(-1, 3), so only the retry count is set; a
     * missing or non-list value gives -1 retries.
     */
    private fun toRetryStrategy(callback: IDataCallback): RetryStrategy? {
        var retryStrategy: RetryStrategy? = null
        if (callback is IDataCusRetryCallback) {
            var timeout = callback.retryStrategy.getLong("timeout", -1)
            val retrystrategy = (callback.retryStrategy.get("retrystrategy") as? List<*>)?.size
                ?: -1
            retryStrategy = RetryStrategy(timeout, (retrystrategy).toLong())
        }
        return retryStrategy
    }

    /**
     * Same reading as toRetryStrategy, applied to byte-array callbacks that implement
     * IByteArrayCusRetryCallback.
     */
    private fun toByteArrayRetryStrategy(callback: IByteArrayCallback<*>): RetryStrategy? {
        var retryStrategy: RetryStrategy? = null
        if (callback is IByteArrayCusRetryCallback) {
            var timeout = callback.retryStrategy.getLong("timeout", -1)
            val retrystrategy = (callback.retryStrategy.get("retrystrategy") as? List<*>)?.size
                ?: -1
            retryStrategy = RetryStrategy(timeout, (retrystrategy).toLong())
        }
        return retryStrategy
    }

    /**
     * Same reading again, for MessageNano callbacks that implement IMessageCusRetryCallback; any
     * other callback yields null.
     */
    private fun <T : MessageNano> toMessageRetryStrategy(callback: IMessageCallback<T>): RetryStrategy? {
        var retryStrategy: RetryStrategy? = null
        if (callback is IMessageCusRetryCallback) {
            var timeout = callback.retryStrategy.getLong("timeout", -1)
            val retrystrategy = (callback.retryStrategy.get("retrystrategy") as? List<*>)?.size
                ?: -1
            retryStrategy = RetryStrategy(timeout, (retrystrategy).toLong())
        }
        return retryStrategy
    }

    override fun subscribeStrBroadcast(
        currencyChargeMessages: Set<String>,
        callback: ISubscribeGroupTypeCallback
    ) {
        Logger.i(TAG, "subscribeStrBroadcast $currencyChargeMessages")
        // The set is turned into a list in the set's iteration order, so each topic is sent at
        // most once.
        rpcService.subscribeStrGroups(
            currencyChargeMessages.toList(),
            object : IRPCService.ISubSuccess {
                override fun onCallback(traceID: Long, context: String) {
                    Logger.i(TAG, "subscribeStrBroadcast ISubSuccess requestId:$traceID,traceId:$context")
                    // The caller gets an empty context and seq 0 whatever the library returned.
                    callback.onSuccess(context = "", seq = 0)
                }
            },
            object : IRPCService.ISubFailed {
                override fun onCallback(traceID: Long, code: Code?, context: String) {
                    Logger.w(
                        TAG, "subscribeBroadcast fail requestId:$traceID,traceId:$context," +
                                "resultCode:${code?.value},${"resultDesc:${code?.desc}"}"
                    )
                    // The failure mapping matches subscribeBroadcast, with 0 for a missing code
                    // and the library's context kept in the result.
                    callback.onFail(
                        result = ServiceFailResult(
                            code?.value ?: 0,
                            0,
                            0,
                            code?.desc ?: "",
                            traceID,
                            context
                        ),
                        e = Exception(code?.desc ?: "")
                    )
                }
            })
    }

    override fun unSubscribeStrBroadcast(
        currencyChargeMessages: Set<String>,
        callback: ISubscribeGroupTypeCallback
    ) {
        Logger.i(TAG, "unSubscribeStrBroadcast $currencyChargeMessages")
        // Mirror of subscribeStrBroadcast, using the same set-to-list conversion and the same
        // success and failure mapping.
        rpcService.unsubscribeStrGroups(
            currencyChargeMessages.toList(),
            object : IRPCService.ISubSuccess {
                override fun onCallback(traceID: Long, context: String) {
                    Logger.i(TAG, "unSubscribeStrBroadcast ISubSuccess requestId:$traceID,traceId:$context")
                    callback.onSuccess(context = "", seq = 0)
                }
            },
            object : IRPCService.ISubFailed {
                override fun onCallback(traceID: Long, code: Code?, context: String) {
                    Logger.w(
                        TAG, "unSubscribeStrBroadcast fail requestId:$traceID,traceId:$context," +
                                "resultCode:${code?.value}," +
                                "resultDesc:${code?.desc}， "
                    )
                    callback.onFail(
                        result = ServiceFailResult(
                            code?.value ?: 0,
                            0,
                            0,
                            code?.desc ?: "",
                            traceID,
                            context
                        ),
                        e = Exception(code?.desc ?: "")
                    )
                }
            })
    }
}
