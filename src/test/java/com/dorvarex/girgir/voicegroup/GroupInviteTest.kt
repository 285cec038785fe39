/*
 * Drives the group invite flow end to end against the in-process Server. Users 10005 and 10006 log
 * in through StartTest, and a second LocalRPCService connection acts as 10005 to send a P2P invite
 * through the hummer sendP2P call. Taps on the chat tab, the chat rows and the group detail page
 * are then checked against the Server.state tables. The companion's settle, rows, chatTabRow and
 * ownGroupDetail pump the main looper and lay out RecyclerViews so that rows exist before they are
 * clicked. After each test, end undoes what the tests change: group 5003's members and pending
 * name, the two users' messages and sessions, and each user's local 5003 session.
 */
package com.dorvarex.girgir.voicegroup

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.home.MainActivity
import com.dorvarex.girgir.im.R as ImR
import com.dorvarex.girgir.login.ILoginService
import com.google.protobuf.nano.MessageNano
import com.irpcservice.LocalRPCService
import com.irpcservice.RPCParam
import com.norvino.voicegroup.R
import com.norvino.voicegroup.chat.data.db.LocalDataSource
import com.norvino.voicegroup.detail.GroupDetailActivity
import com.norvino.voicegroup.invite.InviteActivity
import com.syroren.im._internals.bridge.helper.P2PText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.Server
import service.ServiceLocator
import kotlin.concurrent.thread

/** Inviting a friend into one's group (青山's 5003), and the way back to one's own group from the chat tab. */
@RunWith(RobolectricTestRunner::class)
class GroupInviteTest {
    /**
     * A second client connection that acts as 10005 while 10006 is logged in on the app's own
     * connection; end logs it out.
     */
    private val other = LocalRPCService()

    @After
    fun end() {
        other.logout()
        // Resets the member list to the owner alone (uid 10005, role 3), which drops a joined
        // 10006, then clears any name waiting for review.
        val group = group().put("members", org.json.JSONArray().put(JSONObject().put("uid", 10005).put("role", 3)))
        group.remove("pendingName")
        listOf("messages", "sessions").forEach { table ->
            Server.state.table(table).removeAll { setOf(it.optLong("fromUid", it.optLong("uid")), it.optLong("toUid", it.optLong("targetUid"))) == setOf(10005L, 10006L) }
        }
        // Runs the local deletes on their own thread and joins it, so they stay off the main
        // thread and finish before the connection ends.
        thread { listOf(10005L, 10006L).forEach { LocalDataSource().deleteSessions(arrayListOf("5003"), it) } }.join()
        StartTest.endConnection()
    }

    /**
     * The server's live JSON row for group 5003; changing it changes what the server answers.
     */
    private fun group() = Server.state.table("groups").first { it.getString("groupId") == "5003" }

    private fun texts(activity: Activity) = StartTest.visibleTexts(activity.window.decorView)

    /**
     * Depth-first search for the first TextView whose text equals text exactly, or null.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /** 晚风 logs in; 青山 (on his own connection) sends her the invite the way the app writes it; her chat with him opens and its invite row is tapped. */
    private fun openInviteAsWanfeng(): Pair<MainActivity, GroupDetailActivity> {
        val home = StartTest.logIn("13800000006", "6161") as MainActivity
        other.connect()
        other.login(10005)
        // Invite payload with empty text and a group object holding id 5003 and inviter 10005; the
        // same uuid goes into the P2PText.
        val invite = JSONObject().put("text", "").put("uuid", "invite-5003").put("group", JSONObject().put("id", 5003).put("inviter", 10005))
        val p2p = P2PText().apply { receiver = 10006; uuid = "invite-5003"; text = invite.toString() }
        // Both callbacks ignore the result; the test relies on the chat list showing the message
        // instead.
        other.rpc(RPCParam.Builder("hummer").setFuncName("sendP2P").setProtoData(MessageNano.toByteArray(p2p)).build(), { _, _, _ -> }, { _, _, _, _ -> })
        chatTabRow(home, "青山").performClick()
        val chat = StartTest.started()!!
        // Taps the first shown group invite card among the chat's rows; firstNotNullOf throws if
        // none is shown.
        rows(chat, ImR.id.rv_chat).firstNotNullOf { it.findViewById<View>(ImR.id.cl_groupchat_root)?.takeIf(View::isShown) }.performClick()
        return home to StartTest.started() as GroupDetailActivity
    }

    companion object {
        /** Waits for the loads on the IO threads and the server's answers. */
        fun settle() = repeat(20) {
            Thread.sleep(30)
            ShadowLooper.idleMainLooper()
        }

        /** The rows of the list [list] under [activity], laid out. */
        fun rows(activity: Activity, list: Int): List<View> {
            settle()
            val rows = activity.findViewById<RecyclerView>(list)
            // The list is measured and laid out by hand at 720 by 4000 px, so it builds child rows
            // that the caller can read.
            rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            rows.layout(0, 0, 720, 4000)
            return (0 until rows.childCount).map { rows.getChildAt(it) }
        }

        fun chatTabRow(home: Activity, text: String): View {
            // Switches to the message tab first, then takes the session row whose visible texts
            // contain text; first throws if no row matches.
            home.findViewById<View>(com.dorvarex.girgir.R.id.main_tab_message).performClick()
            return rows(home, ImR.id.rv_all_session).first { text in StartTest.visibleTexts(it) }
        }

        /** From the main screen: the chat tab's row of the user's own group [name], its chat, then the chat's title: the group's detail. */
        fun ownGroupDetail(home: Activity, name: String): GroupDetailActivity {
            chatTabRow(home, name).performClick()
            val chat = StartTest.started()!!
            settle()
            // Checks that the chat title names the group before tapping it to open the detail.
            chat.findViewById<TextView>(R.id.tvGroupChatTitle).apply { assertEquals(name, text.toString()) }.performClick()
            return (StartTest.started() as GroupDetailActivity).also { settle() }
        }
    }

    @Test
    fun theOwnerOpensHisGroupFromTheChatTabEditsItAndInvitesAFriend() {
        val home = StartTest.logIn("13800000005", "5151")
        val detail = ownGroupDetail(home, "青山驿站")
        // For the owner, the edit, settings, convene and invite controls all show, and the button
        // reads the invite label.
        assertTrue(listOf(R.id.ivEdit, R.id.ivSetting, R.id.rLayoutConvene, R.id.tvInvite).all { detail.findViewById<View>(it).isShown })
        assertEquals("邀请", detail.findViewById<TextView>(R.id.tvInvite).text.toString())

        detail.findViewById<View>(R.id.ivEdit).performClick()
        val settings = StartTest.started() as FragmentActivity
        settings.window.decorView.withText("编辑群资料")!!.performClick()
        val edit = StartTest.started()!!
        edit.findViewById<EditText>(R.id.etName).setText("青山小站")
        edit.findViewById<View>(R.id.tvConfirm).performClick()
        settle()
        // The new name is stored as pendingName, not as the group's name.
        assertEquals("青山小站", group().getString("pendingName"))

        detail.findViewById<View>(R.id.tvInvite).performClick()
        val invite = StartTest.started() as InviteActivity
        settle()
        // Clicks the parent of the friend's name label, the row that holds it.
        invite.window.decorView.withText("晚风")!!.let { it.parent as View }.performClick()
        settle()
        assertEquals("邀请已发送", ShadowToast.getTextOfLatestToast())
        // The last server message must be the invite from 10005 to 10006, whose JSON group carries
        // id 5003 and inviter 10005.
        val sent = Server.state.table("messages").last()
        assertEquals(10005L to 10006L, sent.getLong("fromUid") to sent.getLong("toUid"))
        assertEquals("5003 10005", JSONObject(sent.getString("text")).getJSONObject("group").let { "${it.getLong("id")} ${it.getLong("inviter")}" })
    }

    @Test
    fun anInvitedFriendJoinsAndHerChatTabKeepsTheGroupAfterLoggingInAgain() {
        val (home, detail) = openInviteAsWanfeng()
        settle()
        // A non-member sees the join label; joining records 10005 as the inviter in the server's
        // member list.
        assertEquals("加入", detail.findViewById<TextView>(R.id.tvInvite).text.toString())
        detail.findViewById<View>(R.id.tvInvite).performClick()
        assertEquals("加入成功", StartTest.dialogView(detail, "JoinResultDialog")!!.findViewById<TextView>(R.id.tvJoinResult).text.toString())
        val member = group().getJSONArray("members").let { m -> (0 until m.length()).map { m.getJSONObject(it) } }.single { it.getLong("uid") == 10006L }
        assertEquals(10005L, member.getLong("inviterUid"))
        chatTabRow(home, "青山驿站")

        // Logs out, then logs back in on the started activity; the group's session row must still
        // be found.
        ServiceLocator.find(ILoginService::class.java)!!.logout(home)
        val again = StartTest.logIn("13800000006", "6161", StartTest.started()!!)
        chatTabRow(again, "青山驿站")
    }

    @Test
    fun aMemberWhoOpensTheInviteSeesTheJoinedState() {
        // Adds 10006 as a member with role 1 before the invite opens, so the page shows the invite
        // label and hides convene.
        group().getJSONArray("members").put(JSONObject().put("uid", 10006).put("role", 1))
        val detail = openInviteAsWanfeng().second
        settle()
        assertEquals("邀请", detail.findViewById<TextView>(R.id.tvInvite).text.toString())
        assertFalse(detail.findViewById<View>(R.id.rLayoutConvene).isShown)
    }
}
