// Stand-in for the Hummer IM server (not available): 1:1 texts between users. Each one sent is kept
// in the messages table (the sessions rows of both users point at it) and pushed ("p2p") to the receiver's connections. Refusals: 30009 the
// receiver is no user or is cancelled, 30003 the receiver is banned, 30002 the receiver takes no
// texts from strangers (strangerRefuse in its users row) and does not follow the sender, 30001 the sender has sent
// strangerLimit (in the sender's users row, 3 when unset) texts to a receiver who never answered, 30004 the
// sender's users row names a chat card product ("chatCardProduct") and the sender holds no chat card (its offer as JSON).
// A video from a sender whose users row names a "videoPrice" is paid for by its receiver: it carries its message id as "recordId".
// A text sent while no connection of the receiver's was logged in is kept as "away"; the receiver's login ("login") pushes
// those ("p2p"), oldest first, once each.
// revokeP2P marks the sender's stored message (by uuid) "revoked" and pushes it ("revoke") to its receiver; 404 when none.
package server

import com.syroren.im._internals.bridge.helper.HummerNative
import com.syroren.im._internals.bridge.helper.P2PText
import org.json.JSONObject

object HummerService : Server.Service(HummerNative.SERVICE) {
    init {
        on("sendP2P") { call ->
            val sender = call.loggedIn()
            val text = call.decode(P2PText())
            val state = Server.state
            val receiver = state.user(text.receiver)
            if (receiver == null || receiver.optBoolean("cancelled")) throw Server.Failure(30009, "对方账号不存在")
            if (receiver.optBoolean("banned")) throw Server.Failure(30003, "对方账号异常，暂时无法接收消息")
            val card = state.user(sender)?.optLong("chatCardProduct") ?: 0L
            if (card > 0 && state.table("chatCards").none { it.optLong("uid") == sender }) {
                throw Server.Failure(30004, JSONObject().put("content", "你的聊天卡已用完，买一张继续聊天").put("buttonToast", "购买聊天卡")
                    .put("productId", card).toString())
            }
            val follows = state.table("relations").any {
                it.optLong("uid") == text.receiver && it.optLong("targetUid") == sender && it.optString("type") == "follow"
            }
            if (receiver.optBoolean("strangerRefuse") && !follows) throw Server.Failure(30002, "对方只接收关注的人的消息")
            val messages = state.table("messages")
            val answered = messages.any { it.optLong("fromUid") == text.receiver && it.optLong("toUid") == sender }
            val sent = messages.count { it.optLong("fromUid") == sender && it.optLong("toUid") == text.receiver }
            if (!answered && sent >= (state.user(sender)?.optInt("strangerLimit", 3) ?: 3)) {
                throw Server.Failure(30001, "对方回复前最多发送${sent}条消息")
            }
            text.sender = sender
            text.time = System.currentTimeMillis()
            val id = (messages.maxOfOrNull { it.optLong("id") } ?: 0L) + 1
            val content = runCatching { JSONObject(text.text) }.getOrNull()
            if ((state.user(sender)?.optLong("videoPrice") ?: 0L) > 0) content?.optJSONObject("video")?.let { video ->
                video.put("recordId", id)
                text.text = content.toString()
            }
            val stored = JSONObject().put("id", id).put("fromUid", sender).put("toUid", text.receiver).put("uuid", text.uuid)
                .put("text", text.text).put("time", text.time).also { messages.add(it) }
            for ((uid, target) in listOf(sender to text.receiver, text.receiver to sender)) {
                val sessions = state.table("sessions")
                val row = sessions.firstOrNull { it.optLong("uid") == uid && it.optLong("targetUid") == target }
                    ?: JSONObject().put("uid", uid).put("targetUid", target).also { sessions.add(it) }
                row.put("lastMsgId", id)
            }
            if (!Server.unicast(text.receiver, name, "p2p", text)) stored.put("away", true)
            text
        }
        on("login") { call ->
            val uid = call.loggedIn()
            for (row in Server.state.table("messages").filter { it.optLong("toUid") == uid && it.optBoolean("away") }) {
                row.remove("away")
                if (!row.optBoolean("revoked")) Server.unicast(uid, name, "p2p", P2PText().apply {
                    sender = row.optLong("fromUid"); receiver = uid; uuid = row.optString("uuid"); text = row.optString("text"); time = row.optLong("time")
                })
            }
            P2PText()
        }
        on("revokeP2P") { call ->
            val sender = call.loggedIn()
            val text = call.decode(P2PText())
            val row = Server.state.table("messages").firstOrNull { it.optLong("fromUid") == sender && it.optString("uuid") == text.uuid }
                ?: throw Server.Failure(Server.NOT_FOUND, "消息不存在")
            row.put("revoked", true)
            text.sender = sender
            Server.unicast(row.optLong("toUid"), name, "revoke", text)
            text
        }
    }
}
