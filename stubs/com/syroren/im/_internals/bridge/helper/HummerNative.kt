// Stand-in for the Hummer IM SDK's native library (not available): what HummerEngine calls through
// JNI. It runs over the app's transport (bound by HMR.init): a login is accepted once the transport
// is bound (the server knows the sender by the transport's own login), a 1:1 text goes to the server stand-in's "hummer" service, and the
// server's "p2p" pushes come back; each result reaches HummerEngine as the notification the real
// library sends (103 login, 105 logout, 104 token refresh, 160 send or revoke result, 186 received text).
// A login asks the server ("login") for the texts sent to the user while away; they come as 186, oldest first.
// A revoke goes to the server as "revokeP2P"; its "revoke" push reaches the HummerListeners.
package com.syroren.im._internals.bridge.helper

import com.irpcservice.Code
import com.irpcservice.DigitGroup
import com.irpcservice.IRPCService
import com.irpcservice.Message
import com.irpcservice.RPCParam
import com.irpcservice.ServiceId
import com.google.protobuf.nano.MessageNano
import com.syroren.im.ErrorEnum
import com.syroren.im._internals.bridge.marshall.Marshallable
import com.syroren.im.model.option.HummerOptions
import java.util.UUID

object HummerNative {
    interface NotificationListener {
        fun handleNotify(type: Int, payload: ByteArray)
    }

    const val SERVICE = "hummer"

    private var listener: NotificationListener? = null

    /** The app's transport, bound by HMR.init. */
    var transport: IRPCService? = null
        set(value) {
            if (field !== value) value?.addMessageListener(pushes)
            field = value
        }

    private val pushes = object : IRPCService.MessageListener {
        override fun onRecv(serviceId: ServiceId, msg: Message) {
            if (serviceId.serviceName != SERVICE) return
            val text = MessageNano.mergeFrom(P2PText(), msg.body.data)
            when (serviceId.functionName) {
                "p2p" -> notify(186, Marshallable().pushLong(text.sender).pushString(text.uuid).pushString(text.text))
                "revoke" -> HummerDispatch.runOnMainThread { HummerEngine.hummerListeners.forEach { it.onP2PMessageRevoked(text.sender, text.uuid) } }
            }
        }

        override fun onRecv(serviceId: ServiceId, group: String, msg: Message) {}

        override fun onRecv(serviceId: ServiceId, group: DigitGroup, msg: Message) {}
    }

    private fun notify(type: Int, payload: Marshallable) {
        listener?.handleNotify(type, payload.marshall())
    }

    @JvmStatic
    fun registerNotificationListener(listener: NotificationListener) {
        this.listener = listener
    }

    @JvmStatic
    fun init(serviceId: Long, region: String, delegateMode: Boolean, isCallback: Boolean): Long = if (transport == null) -1 else 0

    @JvmStatic
    fun login(requestId: Long, serviceId: Long, uid: String, token: ByteArray, tokenType: Int, force: Boolean): Long {
        val bound = transport != null
        val code = if (bound) 0 else ErrorEnum.UNAUTHORIZED.code
        notify(103, Marshallable().pushLong(requestId).pushLong(0).pushInt(code).pushString(if (bound) "" else "not initialised"))
        // What was sent to the user while away comes now, pushed as live texts are.
        transport?.rpc(RPCParam.Builder(SERVICE).setFuncName("login").build(), { _, _, _ -> }, { _, _, _, _ -> })
        return requestId
    }

    @JvmStatic
    fun logout(requestId: Long): Long {
        notify(105, Marshallable().pushLong(requestId).pushInt(0).pushString(""))
        return requestId
    }

    @JvmStatic
    fun refreshToken1(requestId: Long, token: String, options: HummerOptions?): Long {
        notify(104, Marshallable().pushLong(requestId).pushInt(0).pushString(""))
        return requestId
    }

    @JvmStatic
    fun setStrategy(fetchStrategy: Int, seqManualMode: Boolean) {}

    @JvmStatic
    fun makeUUID(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun getSyncTs(): Long = System.currentTimeMillis()

    @JvmStatic
    fun reportReturnCode(eventName: String, id: Long, code: Int) {
        Reporting.StatsReporter.reportReturnCode(code, eventName, id, null)
    }

    /** Sends one text; the server's answer or refusal comes back as notification 160. */
    fun sendP2PMessage(requestId: Long, receiver: Long, uuid: String, text: String) = p2p("sendP2P", requestId, receiver, uuid, text)

    /** Revokes the sent text [uuid]; the result comes back as notification 160. */
    fun revokeP2PMessage(requestId: Long, receiver: Long, uuid: String) = p2p("revokeP2P", requestId, receiver, uuid, "")

    private fun p2p(function: String, requestId: Long, receiver: Long, uuid: String, text: String) {
        val data = MessageNano.toByteArray(P2PText().also { it.receiver = receiver; it.uuid = uuid; it.text = text })
        val param = RPCParam.Builder(SERVICE).setFuncName(function).setProtoData(data).build()
        val result = { code: Int, desc: String -> notify(160, Marshallable().pushLong(requestId).pushInt(code).pushString(desc)) }
        transport?.rpc(param, { _, _, _ -> result(0, "") }, { _, _, code: Code, message: Message ->
            result(code.value, code.desc)
        }) ?: result(ErrorEnum.UNAUTHORIZED.code, "not initialised")
    }
}
