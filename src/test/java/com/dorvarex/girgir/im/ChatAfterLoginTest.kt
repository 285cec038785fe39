package com.dorvarex.girgir.im

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.ui.chat.ChatFragment
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.voicegroup.GroupInviteTest
import com.google.protobuf.nano.MessageNano
import com.irpcservice.LocalRPCService
import com.irpcservice.RPCParam
import com.norvino.voicegroup.detail.GroupDetailActivity
import com.syroren.im._internals.bridge.helper.P2PText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.Server
import service.ServiceLocator

/** Chat after a new login: what was sent while the user was away, and the whole conversation in its order. */
@RunWith(RobolectricTestRunner::class)
class ChatAfterLoginTest {
    private val other = LocalRPCService()

    @After
    fun end() {
        other.logout()
        StartTest.endConnection()
    }

    /** [from] (on its own connection) sends [to] a text, or with [group] a family invite, the way the app writes it. */
    private fun sendAs(from: Long, to: Long, uuid: String, text: String, group: Long = 0) {
        other.apply { connect(); login(from) }
        val content = JSONObject().put("text", text).put("uuid", uuid)
        if (group != 0L) content.put("group", JSONObject().put("id", group).put("inviter", from))
        val p2p = P2PText().apply { receiver = to; this.uuid = uuid; this.text = content.toString() }
        other.rpc(RPCParam.Builder("hummer").setFuncName("sendP2P").setProtoData(MessageNano.toByteArray(p2p)).build(), { _, _, _ -> }, { _, _, _, _ -> })
    }

    /** The messages the chat [chat] shows: each text, or an invite's group. */
    private fun shown(chat: FragmentActivity): List<String> {
        GroupInviteTest.settle()
        return chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single().getChatAdapter().snapshot()
            .mapNotNull { (it as? MsgWithUser)?.msg?.takeIf { msg -> msg.senderUid != 0L } }
            .mapNotNull { it.groupChatMsgInfo?.let { invite -> "邀请 ${invite.groupId}" } ?: it.textInfo?.text }
    }

    @Test
    fun whatCameWhileSheWasLoggedOutShowsAtHerLoginUnreadAndInOrder() {
        val login = StartTest.launch()
        sendAs(10005, 10006, "away-1", "晚上好")
        sendAs(10005, 10006, "away-2", "", group = 5003)
        sendAs(10005, 10006, "away-3", "来我的家族玩吧")
        val home = StartTest.logIn("13800000006", "6161", login)
        val row = GroupInviteTest.chatTabRow(home, "青山")
        assertEquals(listOf("青山", "3", "来我的家族玩吧"), StartTest.visibleTexts(row))

        row.performClick()
        val chat = StartTest.started() as FragmentActivity
        assertEquals(listOf("晚上好", "邀请 5003", "来我的家族玩吧"), shown(chat))
        GroupInviteTest.rows(chat, R.id.rv_chat).firstNotNullOf { it.findViewById<View>(R.id.cl_groupchat_root)?.takeIf(View::isShown) }.performClick()
        assertTrue(StartTest.started() is GroupDetailActivity)
    }

    @Test
    fun afterHisNewLoginHerReplyFollowsHisTextsOnceAndANewTextGoesLast() {
        Server.state.table("users").add(JSONObject().put("uid", HAITANG).put("nickName", "海棠").put("gender", 0))
        val first = StartTest.logIn("13800000005", "5151")
        ChatTest.openChat(HAITANG, first).let { ChatTest.send(it, "周末一起爬山吗", HAITANG); ChatTest.send(it, "带上相机", HAITANG) }
        ServiceLocator.find(ILoginService::class.java)!!.logout(first)
        val home = StartTest.logIn("13800000005", "5151", StartTest.started()!!)
        sendAs(HAITANG, 10005, "reply-1", "好呀，几点出发")

        GroupInviteTest.chatTabRow(home, "海棠").performClick()
        val chat = StartTest.started() as FragmentActivity
        assertEquals(listOf("周末一起爬山吗", "带上相机", "好呀，几点出发"), shown(chat))
        ChatTest.send(chat, "九点见", HAITANG)
        assertEquals(listOf("周末一起爬山吗", "带上相机", "好呀，几点出发", "九点见"), shown(chat))
        chat.onBackPressed()
        GroupInviteTest.chatTabRow(home, "海棠").performClick()
        assertEquals(listOf("周末一起爬山吗", "带上相机", "好呀，几点出发", "九点见"), shown(StartTest.started() as FragmentActivity))
    }

    private companion object {
        const val HAITANG = 10007L
    }
}
