// Stand-in for the Hummer IM SDK (not available): its entry point. open(uid) logs the SDK in over
// HummerEngine (the SDK's bridge, in the app's sources) and the native stand-in HummerNative, which
// carries messages over the app's transport to the server stand-in's "hummer" service.
package com.syroren.im

import com.irpcservice.IRPCService
import com.syroren.im._internals.bridge.helper.HummerEngine
import com.syroren.im._internals.bridge.helper.HummerNative
import com.syroren.im._internals.utility.RequestContext
import com.syroren.im._internals.utility.RequestIdGenerator
import com.syroren.im.model.RequestId
import com.syroren.im.model.message.TextMessage
import com.syroren.im.model.user.User
import com.syroren.im.service.ChatService

object HMR {
    enum class State { Closed, Opening, Opened, Closing }

    enum class ConnectionState { Disconnected, Connecting, Connected, Reconnecting }

    enum class TokenInvalidCode { EXPIRED, INVALID }

    interface Completion {
        fun onSuccess()
        fun onFailed(err: Error)
    }

    interface HummerListener {
        fun onForceoutOffline(code: Int, desc: String?)
        fun onP2PTextMessageReceived(senderId: Long, message: TextMessage)
        fun onConnectionStateChanged(from: ConnectionState, to: ConnectionState, reason: String?)
        fun onHummerTokenWillExpired()
    }

    interface TokenInvalidListener {
        fun onHummerTokenInvalid(code: TokenInvalidCode, desc: String?)
        fun onHummerPreviousTokenExpired()
    }

    @Volatile
    private var state = State.Closed
    private var me = User(0L)

    @JvmStatic
    fun getState(): State = state

    @JvmStatic
    fun getMe(): User = me

    /** Binds the SDK to the app's transport, as the SDK's init does. */
    @JvmStatic
    fun init(rpcService: IRPCService) {
        HummerNative.transport = rpcService
        HummerEngine.getInstance().createRtcEngine(0L, null, null)
    }

    /** Logs [uid] in; the state is Opened once the native side accepts the login. */
    @JvmStatic
    fun open(uid: Long, completion: Completion?) {
        state = State.Opening
        val requestId = RequestId(RequestIdGenerator.generate())
        RequestContext.current = requestId
        HummerEngine.login(requestId, 0L, uid.toString(), ByteArray(0), false, object : Completion {
            override fun onSuccess() {
                me = User(uid)
                state = State.Opened
                completion?.onSuccess()
            }

            override fun onFailed(err: Error) {
                state = State.Closed
                completion?.onFailed(err)
            }
        })
    }

    @JvmStatic
    fun close(completion: Completion?) {
        state = State.Closing
        RequestContext.current = null
        HummerEngine.logout(RequestId(RequestIdGenerator.generate()), object : Completion {
            override fun onSuccess() {
                me = User(0L)
                state = State.Closed
                completion?.onSuccess()
            }

            override fun onFailed(err: Error) {
                state = State.Closed
                completion?.onFailed(err)
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> getService(type: Class<T>): T = when (type) {
        ChatService::class.java -> ChatService
        else -> throw IllegalArgumentException("no Hummer service $type")
    } as T
}
