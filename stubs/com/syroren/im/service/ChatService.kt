// Stand-in for the Hummer IM SDK (not available): sends and revokes 1:1 messages. Each request is registered in
// HummerEngine.p2pCallbacks and handed to the native side; its result comes back as notification 160.
package com.syroren.im.service

import com.syroren.im.HMR
import com.syroren.im._internals.bridge.helper.HummerEngine
import com.syroren.im._internals.bridge.helper.HummerNative
import com.syroren.im._internals.utility.CompletionCallback
import com.syroren.im._internals.utility.RequestIdGenerator
import com.syroren.im.model.RequestId
import com.syroren.im.model.chat.Message

object ChatService {
    fun send(message: Message, completion: HMR.Completion?) {
        val requestId = RequestId(RequestIdGenerator.generate())
        HummerEngine.p2pCallbacks[requestId] = CompletionCallback(requestId, completion)
        HummerNative.sendP2PMessage(requestId.id, message.receiver.id, message.uuid, message.content.text)
    }

    /** Revokes the sent [message] (by its uuid); the receiver is told. */
    fun revoke(message: Message, completion: HMR.Completion?) {
        val requestId = RequestId(RequestIdGenerator.generate())
        HummerEngine.p2pCallbacks[requestId] = CompletionCallback(requestId, completion)
        HummerNative.revokeP2PMessage(requestId.id, message.receiver.id, message.uuid)
    }

    /** Starts taking IM messages: the server's pushes already come over the bound transport. */
    fun startReceiveIMMessage(completion: HMR.Completion?) {
        completion?.onSuccess()
    }
}
