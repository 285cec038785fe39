package com.dorvarex.girgir.im

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.ui.chat.ChatFragment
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import service.ServiceLocator

/** The 1:1 chat screen: opened from the app, a typed text reaches the other user and the reply shows. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val other = LocalRPCService()

    @After
    fun end() {
        other.logout()
        StartTest.endConnection()
    }

    @Test
    fun aTypedTextReachesTheOtherUserAndTheReplyShows() {
        val home = StartTest.logIn()
        val received = ArrayList<String>()
        other.connect()
        other.login(10002)
        other.addMessageListener(object : IRPCService.MessageListener {
            override fun onRecv(serviceId: ServiceId, msg: Message) {
                received += JSONObject(MessageNano.mergeFrom(P2PText(), msg.body.data).text).getString("text")
            }
            override fun onRecv(serviceId: ServiceId, group: String, msg: Message) {}
            override fun onRecv(serviceId: ServiceId, group: DigitGroup, msg: Message) {}
        })

        ServiceLocator.get(IIMChatService::class.java)!!.toChat(home, 10002, ChatFrom.PROFILE)
        val chat = StartTest.started()!!
        ShadowLooper.idleMainLooper()
        assertEquals("阿杰", chat.findViewById<TextView>(R.id.tv_title).text.toString())
        val fragment = (chat as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        fun shown() = fragment.getChatAdapter().snapshot().mapNotNull { (it as? MsgWithUser)?.msg }.filter { it.textInfo != null }

        // An empty text is not sent.
        chat.findViewById<View>(R.id.btn_send).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, shown().size)

        chat.findViewById<EditText>(R.id.et_chat).setText("晚上好")
        chat.findViewById<View>(R.id.btn_send).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("晚上好"), shown().map { it.textInfo.text })
        assertEquals(MsgStatus.SUCCESS, shown().single().status)
        assertEquals("", chat.findViewById<EditText>(R.id.et_chat).text.toString())
        assertEquals(listOf("晚上好"), received)

        val reply = P2PText().apply { receiver = 10001; text = JSONObject().put("text", "你好").toString() }
        other.rpc(RPCParam.Builder("hummer").setFuncName("sendP2P").setProtoData(MessageNano.toByteArray(reply)).build(),
            { _, _, _ -> }, { _, _, _, _ -> })
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("晚上好", "你好"), shown().map { it.textInfo.text })
        assertEquals(10002L, shown().last().senderUid)
    }
}
