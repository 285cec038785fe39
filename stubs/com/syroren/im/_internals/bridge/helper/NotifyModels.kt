// Stand-in for the Hummer IM SDK (not available): the native side's notification models.
package com.syroren.im._internals.bridge.helper

import com.syroren.im._internals.bridge.marshall.Marshallable
import com.syroren.im.model.message.TextMessage
import com.syroren.im.model.user.User
import com.syroren.im.model.user.UserOnlineStatus

object NotifyModels {
    class CodeDesc(val code: Int, val desc: String)
    class MessageResult(val id: Long, val seq: Long, val code: Int, val desc: String)
    class ContentReport(val name: String, val params: Map<String, String>)
    class ReturnCodeReport(val code: Int, val name: String, val id: Long, val desc: String)
    class RequestResult(val id: Long, val code: Int, val desc: String)
    class ConnectionStateChange(val oldState: Int, val newState: Int, val reason: String)
    class ReturnResult(val id: Long, val code: Int, val desc: String)
    class SingleValue(val value: Int)
    class TripleString(val first: String, val second: String, val third: String)
    class LogEntry(val tag: Int, val message: String)
    class SendResult(val id: Long, val code: Int, val desc: String)
    class P2PMessage(val senderId: Long, val uuid: String, val message: Any?)
    class OnlineStatusResult(val id: Long, val statuses: Set<UserOnlineStatus>, val code: Int, val desc: String)

    /** Notification 160: request id, code, description. */
    class SendResultMessage : Marshallable() {
        lateinit var value: SendResult

        override fun unmarshall(payload: ByteArray) {
            super.unmarshall(payload)
            value = SendResult(popLong(), popInt(), popString())
        }
    }

    /** Notification 186: sender, uuid, text. */
    class P2PMessageWrapper : Marshallable() {
        lateinit var value: P2PMessage

        override fun unmarshall(payload: ByteArray) {
            super.unmarshall(payload)
            value = P2PMessage(popLong(), popString(), TextMessage(popString()))
        }
    }

    /** Notification 161: request id, code, description, then each uid and whether it is online. */
    class OnlineStatusMessageWrapper : Marshallable() {
        lateinit var value: OnlineStatusResult

        override fun unmarshall(payload: ByteArray) {
            super.unmarshall(payload)
            val id = popLong()
            val code = popInt()
            val desc = popString()
            val statuses = (0 until popInt()).mapTo(HashSet()) { UserOnlineStatus(User(popLong()), popInt() == 1) }
            value = OnlineStatusResult(id, statuses, code, desc)
        }
    }
}
