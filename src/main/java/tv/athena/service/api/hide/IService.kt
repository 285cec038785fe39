/*
 * Declares the RPC client contract used for login and requests. Every request names a serverName
 * and funcName, carries headers and reports to its own callback; the three send overloads differ
 * in how the answer reaches the caller: filled into an IUnPack the caller supplies, as raw
 * undecoded data, or decoded into a MessageNano. Connection state can be polled with
 * getConnectStatus, and kick-outs reach an IBindCallback.
 */
package tv.athena.service.api.hide

import com.google.protobuf.nano.MessageNano
import model.CurrencyChargeMessage
import tv.athena.service.api.ConnectStatus
import tv.athena.service.api.IBindCallback
import tv.athena.service.api.IByteArrayCallback
import tv.athena.service.api.IDataCallback
import tv.athena.service.api.IMessageCallback
import tv.athena.service.api.ISubscribeGroupTypeCallback
import tv.athena.service.api.IUnPack
import tv.athena.service.api.IUnbindCallback

/**
 * The app's RPC service: requests to the server in three forms, broadcast-group subscriptions, and
 * the connection's status. Pushes arrive on the Sly bus as event.ChatEvent, StrBroadcastEvent and
 * DigitGroupBroadcastEvent; status changes as ConnectStatusEvent.
 */
interface IService {
    /**
     * lp maps a Long to the bytes used for binding; the callback's only method is onKickOut.
     */
    fun bind(uid: Long, sid: Int, lp: (Long) -> ByteArray, callback: IBindCallback)

    /**
     * IUnbindCallback declares no methods, so no outcome of unbinding is reported through it.
     */
    fun unbind(callback: IUnbindCallback)

    fun start(
        asid: Long,
        version: String,
        yyid: String,
        signature: Int,
        commonHeaders: Map<String, String>,
        routeArgs: Map<String, String>,
        optParams: Int
    )

    /**
     * Takes the same IBindCallback type as bind, whose only event is onKickOut.
     */
    fun setKickByService(callback: IBindCallback)

    /**
     * On the result, isConnected is true for both CONNECTED and BINDED.
     */
    fun getConnectStatus(): ConnectStatus

    /**
     * K must implement IUnPack; the instance from callback.get() is the one unPack fills, and
     * unPack returns false when the bytes don't parse.
     */
    fun <K> send(
        context: String,
        serverName: String,
        funcName: String,
        protoData: ByteArray,
        headers: Map<String, String>,
        callback: IByteArrayCallback<K>
    ) where K : IUnPack

    /**
     * Only this overload takes protoType and traceId, and its answer reaches the callback
     * undecoded.
     */
    fun send(
        context: String,
        serverName: String,
        funcName: String,
        protoData: ByteArray,
        protoType: String,
        traceId: String,
        headers: Map<String, String>,
        callback: IDataCallback
    )

    /**
     * The request is already a MessageNano; the answer is decoded into the instance callback.get()
     * supplies.
     */
    fun <T : MessageNano> send(
        context: String,
        serverName: String,
        funcName: String,
        protoData: T,
        headers: Map<String, String>,
        callback: IMessageCallback<T>
    )

    /**
     * Groups are given as CurrencyChargeMessage entries; the outcome goes to the callback's
     * onSuccess or onFail.
     */
    fun subscribeBroadcast(currencyChargeMessages: ArrayList<CurrencyChargeMessage>, callback: ISubscribeGroupTypeCallback)

    fun unsubscribeBroadcast(currencyChargeMessages: ArrayList<CurrencyChargeMessage>, callback: ISubscribeGroupTypeCallback)

    /**
     * String-named groups, passed as a Set, so a duplicate name is sent only once.
     */
    fun subscribeStrBroadcast(currencyChargeMessages: Set<String>, callback: ISubscribeGroupTypeCallback)

    fun unSubscribeStrBroadcast(currencyChargeMessages: Set<String>, callback: ISubscribeGroupTypeCallback)
}
