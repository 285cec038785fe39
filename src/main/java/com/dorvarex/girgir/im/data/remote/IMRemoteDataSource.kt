/*
 * Turns app messages into JSON carried inside Hummer text messages, and turns that JSON back into
 * messages. sendMsg writes each part that is present under a fixed key, and toMsg reads the same
 * keys when the HummerListener callbacks deliver a peer message. Parsed messages and peer revokes
 * go to msgCallback. A failed send reports to the caller first, then either posts the chat-card
 * offer or, for the listed error codes, runs a handler on the main thread.
 */
package com.dorvarex.girgir.im.data.remote

import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.NoChatCardToastBean
import com.dorvarex.girgir.im.data.event.ChatCardEmptyEvent
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.dorvarex.girgir.im.data.entity.AudioInfo
import com.dorvarex.girgir.im.data.entity.DynamicImgInfo
import com.dorvarex.girgir.im.data.entity.FlippedInviteInfo
import com.dorvarex.girgir.im.data.entity.ImageInfo
import com.dorvarex.girgir.im.data.entity.PaidVideoRecordData
import com.dorvarex.girgir.im.data.entity.TextInfo
import com.dorvarex.girgir.im.data.entity.VideoInfo
import com.dorvarex.girgir.im.data.entity.info.GroupChatMsgInfo
import com.dorvarex.girgir.im.data.entity.info.IMGameData
import com.dorvarex.girgir.im.data.entity.info.ImUserCallbackInfo
import com.syroren.im.Error
import com.syroren.im.HMR
import com.syroren.im.model.chat.Message
import com.syroren.im.model.message.TextMessage
import com.syroren.im.model.user.User
import com.syroren.im.service.ChatService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import log.Logger
import org.json.JSONObject
import tv.athena.core.sly.Sly
import kotlin.jvm.internal.Ref

/**
 * 私聊消息的收发：经 Hummer 发出，收到的消息和发送失败时插入的本地提示交给 [msgCallback]。
 * 消息内容（文字、语音、图片、视频、动图、小游戏、亲密聊邀请）以 JSON 放在 Hummer 的文字消息里。
 */
class IMRemoteDataSource(val msgCallback: MsgCallback) : HMR.HummerListener {

    val TAG = "IMRemoteDataSource"

    /**
     * Receives what peers send: new messages already parsed by toMsg, and revokes identified by
     * sender and uuid.
     */
    interface MsgCallback {
        fun onNewMsg(msg: Msg)

        fun onMsgRevoked(senderUid: Long, uuid: String)
    }

    /**
     * A part left null is simply absent from the JSON, so toMsg leaves that field unset. Text
     * falls back to an empty string, so "text", "bizType" and "uuid" are always written.
     */
    fun sendMsg(msg: Msg, sucessCallback: (Msg) -> Unit, failCallback: (Error, Msg) -> Unit) {
        val content = JSONObject().put("text", msg.textInfo?.text.orEmpty()).put("bizType", msg.imBizType).put("uuid", msg.uuid)
        msg.audioInfo?.let { content.put("audio", JSONObject().put("url", it.path).put("duration", it.duration)) }
        msg.imageInfo?.let { content.put("image", JSONObject().put("url", it.url).put("width", it.width).put("height", it.height)) }
        msg.videoInfo?.let {
            content.put("video", JSONObject().put("url", it.videoUrl).put("cover", it.coverUrl)
                .put("width", it.coverWidth).put("height", it.coverHeight))
        }
        msg.dynamicImgInfo?.let { content.put("dynamicImg", JSONObject().put("icon", it.icon).put("svga", it.svgaUrl)) }
        msg.imGameData?.let { content.put("game", JSONObject().put("type", it.gameType).put("id", it.gameId).put("result", it.result)) }
        msg.groupChatMsgInfo?.let { content.put("group", JSONObject().put("id", it.groupId).put("inviter", it.groupInviterUid)) }
        msg.imUserCallbackInfo?.let { content.put("callback", JSONObject().put("state", it.userCallbackState).put("reply", it.replyContent)) }
        msg.flippedInviteInfo?.let { content.put("flippedInvite", JSONObject().put("content", it.content).put("inviteId", it.inviteId)) }
        // The message goes to the receiver with msg.uuid as its Hummer id. revokeMsg rebuilds the
        // same id, with empty text, to take the message back.
        val message = Message(User(msg.recieveUid), TextMessage(content.toString()), msg.uuid)
        ChatService.send(message, object : HMR.Completion {
            override fun onSuccess() {
                sucessCallback(msg)
            }

            override fun onFailed(err: Error) {
                Logger.i(TAG, "send failed $err")
                failCallback(err, msg)
                // The caller hears of the failure before any offer or tip. ERROR_NO_CHAT_CARD is
                // checked first. Every other code goes to processError, where a code outside its
                // four branches does nothing further.
                if (err.code == ERROR_NO_CHAT_CARD) noChatCard(msg, err) else processError(message, err)
            }
        })
    }

    /** 经 Hummer 撤回 [msg]，结果交给 [RevokeMsgCompletion] */
    fun revokeMsg(msg: Msg, sucessCallback: ((Msg) -> Unit)?, failCallback: ((Error, Msg) -> Unit)?) =
        ChatService.revoke(Message(User(msg.recieveUid), TextMessage(""), msg.uuid), RevokeMsgCompletion(this, sucessCallback, msg, failCallback))

    /** 发送失败的错误码：陌生人条数上限、不收陌生人消息、系统提示、账号不可聊（弹窗） */
    private fun processError(message: Message, err: Error) {
        // The handlers run on the main thread in GlobalScope, a scope tied to no lifecycle.
        GlobalScope.launch(Dispatchers.Main) {
            when (err.code) {
                ERROR_LIMIT -> ProcessErrorLimitCoroutine(message, err, this@IMRemoteDataSource)()
                ERROR_STRANGER -> ProcessErrorStrangerCoroutine(message, err, this@IMRemoteDataSource)()
                ERROR_SYSTEM_MSG -> ProcessErrorSystemMsgCoroutine(message, err, this@IMRemoteDataSource)()
                // Unlike the other three branches, this handler gets no message or error, only
                // this source and a fresh BooleanRef.
                ERROR_DIALOG -> ProcessErrorDialogCoroutine(this@IMRemoteDataSource, Ref.BooleanRef())()
            }
        }
    }

    /** Without a chat card the server sends its offer: the chat asks to buy one, unless [msg] is a resend told not to. */
    private fun noChatCard(msg: Msg, err: Error) {
        // A message flagged notPopUpForNoChatCard stops here, so no offer event is posted for it.
        if (msg.notPopUpForNoChatCard) return
        // The error's desc carries the offer as a JSON object. A null desc parses as {}, which
        // gives empty strings and a zero product id and price.
        val offer = JSONObject(err.desc ?: "{}")
        val bean = NoChatCardToastBean(offer.optString("buttonToast"), offer.optLong("productId"), offer.optLong("price"))
        Sly.滑(ChatCardEmptyEvent(msg, offer.optString("content"), bean))
    }

    /**
     * For a received message the conversation is with its sender, and the receiver is the
     * logged-in Hummer user.
     */
    override fun onP2PTextMessageReceived(senderId: Long, message: TextMessage) =
        msgCallback.onNewMsg(toMsg(senderId, senderId, HMR.getMe().id, message.text))

    /** 与 [targetUid] 会话里的一条消息：[senderId] 发给 [receiverId]，内容 [text] 是发出时的 JSON */
    fun toMsg(targetUid: Long, senderId: Long, receiverId: Long, text: String): Msg {
        // JSONObject throws if text is not a JSON object. The opt getters give "" or 0 for missing
        // keys. For example, {"text":"hi"} yields bizType 0, an empty uuid and no media parts.
        val content = JSONObject(text)
        val msg = Msg(targetUid)
        msg.senderUid = senderId
        msg.recieveUid = receiverId
        msg.imBizType = content.optInt("bizType")
        msg.uuid = content.optString("uuid")
        msg.textInfo = TextInfo(content.optString("text"))
        content.optJSONObject("audio")?.let { msg.audioInfo = AudioInfo(it.optString("url"), it.optInt("duration")) }
        content.optJSONObject("image")?.let {
            msg.imageInfo = ImageInfo(it.optString("url"), it.optString("url"), it.optInt("width"), it.optInt("height"))
        }
        content.optJSONObject("video")?.let {
            msg.videoInfo = VideoInfo(it.optString("url"), it.optString("url"), it.optString("cover"), it.optInt("width"), it.optInt("height"))
            // A paid video comes with its record id from the server; it is paid for before it plays.
            if (it.optLong("recordId") > 0) msg.paidVideoRecordData = PaidVideoRecordData(it.optLong("recordId"), true)
        }
        content.optJSONObject("dynamicImg")?.let { msg.dynamicImgInfo = DynamicImgInfo(it.optString("icon"), it.optString("svga")) }
        content.optJSONObject("game")?.let { msg.imGameData = IMGameData(it.optInt("type"), it.optLong("id"), it.optInt("result")) }
        content.optJSONObject("group")?.let { msg.groupChatMsgInfo = GroupChatMsgInfo(it.optLong("id"), it.optLong("inviter")) }
        content.optJSONObject("callback")?.let { msg.imUserCallbackInfo = ImUserCallbackInfo(it.optInt("state"), it.optString("reply")) }
        content.optJSONObject("flippedInvite")?.let { msg.flippedInviteInfo = FlippedInviteInfo(it.optString("content"), it.optString("inviteId")) }
        return msg
    }

    /**
     * Passed straight to the callback with the sender and the revoked message's uuid.
     */
    override fun onP2PMessageRevoked(senderId: Long, uuid: String) = msgCallback.onMsgRevoked(senderId, uuid)

    override fun onForceoutOffline(code: Int, desc: String?) {
        Logger.i(TAG, "onForceoutOffline $code $desc")
    }

    /**
     * Connection changes and token expiry are left unhandled in this class.
     */
    override fun onConnectionStateChanged(from: HMR.ConnectionState, to: HMR.ConnectionState, reason: String?) {}

    override fun onHummerTokenWillExpired() {}

    /**
     * These are the server error codes read in onFailed: 30004 goes to noChatCard, and the other
     * four go to processError's handlers.
     */
    companion object {
        const val ERROR_LIMIT = 30001
        const val ERROR_STRANGER = 30002
        const val ERROR_SYSTEM_MSG = 30003
        const val ERROR_DIALOG = 30009
        const val ERROR_NO_CHAT_CARD = 30004
    }
}
