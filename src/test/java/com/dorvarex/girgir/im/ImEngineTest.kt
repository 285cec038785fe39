/*
 * Tests the IM engine against the in-process server. The app logs in as 10001. A second
 * `LocalRPCService` connection acts as the other user: it decodes the `P2PText` pushes it
 * receives, and it sends replies through the "hummer" `sendP2P` call. Texts go out through
 * `IMDataRepository.sendMsg`, and assertions read back the `Msg` status and the repository's
 * conversation list. The refusal test sends to uids the server refuses and checks which local tip
 * or dialog each refusal leaves.
 */
package com.dorvarex.girgir.im

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.TextInfo
import com.google.protobuf.nano.MessageNano
import com.irpcservice.DigitGroup
import com.irpcservice.IRPCService
import com.irpcservice.LocalRPCService
import com.irpcservice.Message
import com.irpcservice.RPCParam
import com.irpcservice.ServiceId
import com.syroren.im._internals.bridge.helper.P2PText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The IM engine: texts go through Hummer to the server and back; refusals insert their tips. */
@RunWith(RobolectricTestRunner::class)
class ImEngineTest {
    /**
     * A second client of the same server acting as the peer user. Each test gets a fresh instance,
     * and end() logs it out.
     */
    private val other = LocalRPCService()

    @After
    fun end() {
        other.logout()
        StartTest.endConnection()
    }

    /**
     * Builds a text `Msg` for uid and hands it to the repository. Returns the same object, so
     * callers read its status as the repository updates it.
     */
    private fun send(uid: Long, text: String): Msg {
        val msg = Msg(uid).apply { textInfo = TextInfo(text) }
        IMDataRepository.sendMsg(msg)
        // The assertions on status right after send rely on this idle having run the callbacks
        // posted to the main looper.
        ShadowLooper.idleMainLooper()
        return msg
    }

    /**
     * Maps each message to its user text, or else to its system tip text. A typed message and an
     * inserted tip can then be compared in one list. A message with neither gives null.
     */
    private fun texts(uid: Long) =
        IMDataRepository.getMsgsByUid(uid).map { it.textInfo?.text ?: it.systemMsgInfo?.text }

    @Test
    fun aTextReachesTheOtherUserAndTheReplyShows() {
        // The app user must be logged in before the peer's traffic starts; the sender assertion
        // below shows this user is 10001.
        StartTest.logIn()
        val received = ArrayList<P2PText>()
        other.connect()
        other.login(10002)
        other.addMessageListener(object : IRPCService.MessageListener {
            override fun onRecv(serviceId: ServiceId, msg: Message) {
                // Only one-to-one pushes are recorded. The two group overloads below ignore
                // everything.
                received += MessageNano.mergeFrom(P2PText(), msg.body.data)
            }
            override fun onRecv(serviceId: ServiceId, group: String, msg: Message) {}
            override fun onRecv(serviceId: ServiceId, group: DigitGroup, msg: Message) {}
        })

        val sent = send(10002, "晚上好")
        assertEquals(MsgStatus.SUCCESS, sent.status)
        assertEquals(10001L, received.single().sender)
        // The text travels as JSON inside `P2PText.text`, so the peer reads the "text" key rather
        // than the raw field.
        assertEquals("晚上好", JSONObject(received.single().text).getString("text"))

        // The reply uses the same encoding the app uses for its own texts: receiver 10001 and a
        // JSON body with "text".
        val reply = P2PText().apply { receiver = 10001; text = JSONObject().put("text", "你好").toString() }
        // Both callbacks are empty. The reply shows up only through the app's listener, which the
        // looper idle below lets run.
        other.rpc(RPCParam.Builder("hummer").setFuncName("sendP2P").setProtoData(MessageNano.toByteArray(reply)).build(),
            { _, _, _ -> }, { _, _, _, _ -> })
        ShadowLooper.idleMainLooper()
        // The reply must be the newest message of the conversation with 10002, and it must be
        // marked as sent by 10002.
        val last = IMDataRepository.getMsgsByUid(10002).last()
        assertEquals("你好", last.textInfo?.text)
        assertEquals(10002L, last.senderUid)
    }

    @Test
    fun refusalsInsertTheirLocalTipsOrShowTheDialog() {
        // The returned activity is cast so the refusal dialog can be found among its fragments.
        val main = StartTest.logIn() as FragmentActivity
        // 10004 never answers: the server refuses once the stranger limit is reached (30001).
        var msg = send(10004, "在吗")
        // The allowed count is not hard-coded here. The loop sends until a status other than
        // SUCCESS, and the next line requires that status to be FAIL.
        while (msg.status == MsgStatus.SUCCESS) msg = send(10004, "在吗")
        assertEquals(MsgStatus.FAIL, msg.status)
        val app = RuntimeEnvironment.getApplication()
        // The refused text is followed by exactly these two tips, in this order, as the last two
        // entries.
        assertEquals(listOf(app.getString(R.string.im_stranger_messages_limit_3), app.getString(R.string.im_stranger_messages_limit_sendgift_3)),
            texts(10004).takeLast(2))

        // 10003 is banned (30003): the server's description shows as a system tip.
        send(10003, "你好")
        // This tip is the server's own wording, compared as a literal rather than a string
        // resource.
        assertEquals("对方账号异常，暂时无法接收消息", texts(10003).last())

        // No such user (30009): the dialog offers the way back home.
        send(99999, "你好")
        // This refusal leaves a dialog on the main activity. single() fails if there is no
        // CommonDialog or more than one.
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<CommonDialog>().single()
        assertEquals(app.getString(R.string.msg_fail_recommend_user_content),
            dialog.requireView().findViewById<TextView>(R.id.tv_content).text.toString())
    }
}
