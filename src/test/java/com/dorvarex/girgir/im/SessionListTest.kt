/*
 * Tests the main screen's message tab. Sessions are built from texts that other uids send through
 * their own `LocalRPCService` connections, server pushes come through `Server.unicast`, entry rows
 * come from server tables, and group rows come from the group IM's local database. The IM store
 * and the server tables outlive a test. So clean() empties the session list at login and in end(),
 * every row added through rows() queues its own removal in `undo`, and end() also logs out each
 * peer connection and reloads the app config. list() lets background loads settle by sleeping and
 * idling the main looper, then lays the RecyclerView out at a fixed size, so each row can be read
 * as its list of visible texts.
 */
package com.dorvarex.girgir.im

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import appconfig.AppConfigLoader
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.framework.widget.banner.ConvenientBanner
import com.dorvarex.girgir.home.MainActivity
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.task.TaskType
import com.dorvarex.girgir.im.ui.session.sessionandintimate.AllSessionFragment
import com.dorvarex.girgir.im.event.IMOpenStatusEvent
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import com.dorvarex.girgir.im.ui.session.ChatSessionListViewModel
import com.dorvarex.girgir.im.ui.session.recentvisitor.RecentVisitorActivity
import com.dorvarex.girgir.im.ui.session.unrecievereply.UnReceiveReplySessionActivity
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.relation.nano.Guard
import com.google.protobuf.nano.MessageNano
import com.irpcservice.LocalRPCService
import com.irpcservice.RPCParam
import com.syroren.im._internals.bridge.helper.P2PText
import android.widget.ImageView
import com.norvino.voicegroup.squaregroup.SquareActivity
import com.norvino.voicegroup.chat.GroupChatActivity
import com.norvino.voicegroup.chat.data.db.LocalDataSource
import model.Message2
import model.Session2
import com.syroren.im.HMR
import service.ServiceLocator
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.Server
import tv.athena.core.sly.Sly

/** The chat tab: the user's sessions and entry rows, what their taps open, and the server's pushes. */
@RunWith(RobolectricTestRunner::class)
class SessionListTest {
    /**
     * One connection per sender uid, created on that uid's first receive and reused for its later
     * texts.
     */
    private val others = HashMap<Long, LocalRPCService>()
    /**
     * Cleanups that end() runs in the order they were added.
     */
    private val undo = ArrayList<() -> Unit>()

    /** The IM store outlives a test: no sessions before or after one. */
    private fun clean() = IMDataRepository.getSessionList(false, false, 0, Int.MAX_VALUE).forEach {
        // Fetches from offset 0 with Int.MAX_VALUE as the count, so every stored session is
        // deleted.
        IMDataRepository.deleteSession(it.session, TaskType.DELETEALL)
    }

    @After
    fun end() {
        clean()
        undo.forEach { it() }
        // Clears this flag for 10001 so the next test starts without it.
        Server.state.user(10001)?.remove("partnerApplyShown")
        others.values.forEach { it.logout() }
        AppConfigLoader.init()
        StartTest.endConnection()
    }

    /** [uid] sends [text] to the logged-in user [to] through the server (as to a user who answered before). */
    private fun receive(uid: Long, text: String, to: Long = 10001) {
        // On a sender's first text, seeds a message from `to` to that sender through rows(), so it
        // is undone after the test, then logs the sender in.
        val other = others.getOrPut(uid) {
            rows("messages", JSONObject().put("fromUid", to).put("toUid", uid))
            LocalRPCService().apply { connect(); login(uid) }
        }
        // Encoded as the app encodes texts: JSON with a "text" key.
        val msg = P2PText().apply { receiver = to; this.text = JSONObject().put("text", text).toString() }
        // Nothing waits for the result here. Callers read the tab through list(), which gives the
        // delivery time to land.
        other.rpc(RPCParam.Builder("hummer").setFuncName("sendP2P").setProtoData(MessageNano.toByteArray(msg)).build(),
            { _, _, _ -> }, { _, _, _, _ -> })
    }

    private fun rows(table: String, row: JSONObject) {
        Server.state.table(table).add(row)
        // Removes this very object, so only the row this test added goes.
        undo += { Server.state.table(table).remove(row) }
    }

    /** Waits for the list's loads (on the IO threads) and lays it out. */
    private fun list(home: FragmentActivity): RecyclerView {
        val list = home.findViewById<RecyclerView>(com.dorvarex.girgir.im.R.id.rv_all_session)
        // 20 × 30 ms = 600 ms of waiting, idling the main looper each time so results posted from
        // background threads are applied.
        repeat(20) {
            Thread.sleep(30)
            ShadowLooper.idleMainLooper()
        }
        // The 4000 px height lays out every row the tests create, so childCount covers them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        return list
    }

    /** Each row's visible texts. */
    private fun shown(home: FragmentActivity) = list(home).let { list ->
        (0 until list.childCount).map { StartTest.visibleTexts(list.getChildAt(it)) }
    }

    /**
     * The first row whose visible texts include text. first() throws if none does.
     */
    private fun row(home: FragmentActivity, text: String): View = list(home).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in StartTest.visibleTexts(it) }
    }

    /**
     * Clears sessions left in the store for this user right after login.
     */
    private fun logIn(): MainActivity = (StartTest.logIn() as MainActivity).also { clean() }

    private fun openTab(home: MainActivity): MainActivity {
        // list() is called only to wait for the tab's loads.
        home.findViewById<View>(R.id.main_tab_message).performClick()
        list(home)
        return home
    }

    /**
     * Requires exactly one CommonDialog among the message page's child fragments.
     */
    private fun dialog(home: MainActivity) =
        (home.page(FragmentTab.MESSAGE) as AllSessionFragment).childFragmentManager.fragments.filterIsInstance<CommonDialog>().single()

    @Test
    fun theTabListsTheSessionsNewestFirstWithUnreadAndIntimacy() {
        val home = logIn()
        receive(10002, "在吗")
        receive(10002, "晚上好")
        openTab(home)
        receive(10003, "你好呀")
        // The newest session (10003, with 1 unread) is above 10002's (2 unread).
        assertEquals(listOf(listOf("橙子", "1", "你好呀"), listOf("阿杰", "2", "晚上好")), shown(home).takeLast(2))

        // The server's pushes: a new intimacy score and a guard between the two.
        Server.unicast(10001, "girgirNotice", "updateUserIntimacyUnicast", GirgirNotice.UpdateUserIntimacyUnicast().apply {
            // Pushes an intimacy score of 30 between 10001 and 10002.
            userIntimacy = GirgirNotice.UserIntimacy().apply { uid = 10002; intimateScore = 30 }
        })
        Server.unicast(10001, "findYouRelation", "guardStatusUpdateUnicast", Guard.GuardStatusUpdateUnicast().apply { uid = 10001; targetUid = 10002 })
        // The row gains the guard label and the intimacy before its unread count.
        assertEquals(listOf("阿杰", "守护", "亲密度30", "2", "晚上好"), shown(home).last())

        // Until the IM engine opens again the sessions are gone.
        Sly.post(IMOpenStatusEvent(false))
        // After the closed event no row of 10002 is listed.
        shown(home).let { assertTrue("$it", it.none { row -> "阿杰" in row }) }
    }

    @Test
    fun theEmptyWordsShowOnlyWhileNoConversationRowIsThere() {
        // 晚风 has no family group, so her list holds no conversation until a text comes.
        val home = openTab((StartTest.logIn("13800000006", "6161") as MainActivity).also { clean() })
        // All visible texts of the message page, including the empty-state view.
        fun page() = StartTest.visibleTexts(home.page(FragmentTab.MESSAGE)!!.requireView())
        // The empty words and their button show while there is no session.
        assertTrue("${page()}", page().containsAll(listOf("还没有聊天，去首页看看吧", "去看看")))
        // 10005 writes to 10006, the user logged in here.
        receive(10005, "在吗", 10006)
        list(home)
        // Once the text is listed, the empty words are gone.
        assertTrue("${page()}", "在吗" in page() && "还没有聊天，去首页看看吧" !in page())
    }

    @Test
    fun aSecondAccountOnTheSameAppSeesNoneOfTheFirstAccountsMessagesOrSessions() {
        val home = openTab(logIn())
        receive(10002, "在吗")
        assertTrue(shown(home).any { "在吗" in it })
        // Logs out from the tab; started() then gives the screen the second login runs on.
        ServiceLocator.find(ILoginService::class.java)!!.logout(home)
        // The second account is 10002, the same uid that wrote to the first account.
        val second = openTab(StartTest.logIn("13800000002", "1357", StartTest.started()!!) as MainActivity)
        assertTrue(shown(second).none { "在吗" in it })
        // The repository gives no messages with 10002 to the second account.
        assertEquals(emptyList<Any>(), IMDataRepository.getMsgsByUid(10002))
    }

    @Test
    fun aTapOpensTheChatAndALongPressDeletesTheSessionOnceConfirmed() {
        val home = logIn()
        receive(10002, "在吗")
        openTab(home)
        row(home, "阿杰").performClick()
        // The tap starts ChatActivity rather than a fragment.
        val chat = shadowOf(home).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // Finds the uid among the extras' values without relying on the extra's key.
        assertEquals(10002L, chat.extras!!.keySet().map { chat.extras!!.get(it) }.first { it == 10002L })

        row(home, "阿杰").performLongClick()
        ShadowLooper.idleMainLooper()
        // The session is deleted only after the dialog's confirm is tapped.
        dialog(home).requireView().findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm).performClick()
        assertTrue(shown(home).none { "阿杰" in it })
        // The repository no longer holds the session either.
        assertEquals(null, IMDataRepository.getSessionByUid(10002))
    }

    @Test
    fun theEntryRowsComeFromTheServerAndOpenTheirPages() {
        // One visitor for 10001, so the visitor row shows a name and a count of 1.
        rows("visitors", JSONObject().put("uid", 10001).put("visitorUid", 10003).put("time", 1))
        rows("customerService", JSONObject().put("uid", 10001).put("title", "在线客服").put("url", "https://help.example/kefu"))
        rows("imBanners", JSONObject().put("id", 1).put("imageUrl", "https://img.example/b1.png").put("jumpUrl", "https://act.example/1"))
        val home = logIn()
        receive(10002, "在吗")
        openTab(home)
        // The visitor row shows the visitor's name and a count of 1.
        assertTrue(listOf("最近访客", "橙子", "1") in shown(home))
        assertTrue(listOf("在线客服") in shown(home))

        row(home, "最近访客").performClick()
        val visitors = StartTest.started()!!
        assertTrue(visitors is RecentVisitorActivity)
        ShadowLooper.idleMainLooper()
        assertTrue("橙子" in StartTest.visibleTexts(visitors.window.decorView))
        // After the visitor page is opened, the row keeps only its title.
        assertEquals(listOf("最近访客"), shown(home).first { "最近访客" in it })

        // A woman sees the chats that got no reply.
        row(home, "未回复的会话").performClick()
        // The logged-in user sees this row, which opens the no-reply sessions page.
        assertTrue(StartTest.started() is UnReceiveReplySessionActivity)

        row(home, "在线客服").performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("遇到问题了吗？", dialog(home).requireView().findViewById<TextView>(com.dorvarex.girgir.commonresource.R.id.tv_content).text)
        // "Contact customer service" opens the page whose address the server gives.
        dialog(home).requireView().findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_cancel).performClick()
        // The dialog's cancel button starts the server's help page.
        ShadowLooper.idleMainLooper()
        assertEquals("https://help.example/kefu", shadowOf(home).nextStartedActivity.dataString)

        // The server's banner shows its picture, and a tap opens its page.
        val banner = list(home).let { list -> (0 until list.childCount).map { list.getChildAt(it) }.single { it is ConvenientBanner<*> } } as ViewGroup
        // The banner's first child holds the image URL from the server's table as its tag.
        assertEquals("https://img.example/b1.png", banner.getChildAt(0).tag)
        banner.getChildAt(0).performClick()
        assertEquals("https://act.example/1", shadowOf(home).nextStartedActivity.dataString)
    }

    @Test
    fun markAllReadClearsTheUnreadCounts() {
        val home = logIn()
        receive(10002, "在吗")
        receive(10003, "你好")
        openTab(home)
        // The view model's markAllRead, called with null.
        ViewModelProvider(home)[ChatSessionListViewModel::class.java].markAllRead(null)
        // Both rows lose their unread counts but keep their last texts.
        assertEquals(listOf(listOf("橙子", "你好"), listOf("阿杰", "在吗")), shown(home).takeLast(2))
    }

    @Test
    fun theLongIdleTipShowsOnAnOldSessionAndStaysHiddenFor48HoursAfterClosing() {
        val home = logIn()
        receive(10002, "在吗")
        receive(10003, "你好")
        IMDataRepository.getSessionByUid(10002)!!.updateTime -= 4 * 24 * 3600_000L // past the config's 3 days, not its 7
        home.findViewById<View>(R.id.main_tab_message).performClick()
        val tip = "很久没聊了，可以删掉这个会话"
        // Only the aged session of 10002 carries the tip.
        assertEquals(listOf(listOf("橙子", "1", "你好"), listOf("阿杰", "1", "在吗", tip)), shown(home).takeLast(2))

        // Closing the tip on the row records a close time.
        row(home, "阿杰").findViewById<View>(com.dorvarex.girgir.im.R.id.im_close_delete_tips).performClick()
        // An intimacy update, after which the list is read again.
        IMDataRepository.updateIntimateScore(10002, 1)
        assertTrue(shown(home).none { tip in it })
        // The close time is stored per user, here for 10001.
        val key = "delete_session_last_close_time_10001"
        val prefs = tv.athena.util.SharedPrefs.instance
        // Moves the stored close time back 48 hours, as if that long had passed since closing.
        prefs.put(key, prefs.getLong(key, 0) - 48 * 3600_000L)
        IMDataRepository.updateIntimateScore(10002, 2)
        // After the 48 hours the tip shows again.
        assertTrue(shown(home).any { tip in it })
    }

    @Test
    fun theLongIdleCleanUpDeletesTheSessionsItCollects() {
        val home = logIn()
        receive(10002, "在吗")
        receive(10003, "你好")
        // 8 days is past the config's 7-day limit, so the session can be cleaned up.
        IMDataRepository.getSessionByUid(10002)!!.updateTime -= 8 * 24 * 3600_000L // past the config's 7 days
        openTab(home)
        // Opening the tab deletes the old session of 10002.
        assertEquals(null, IMDataRepository.getSessionByUid(10002))
        // The recent session of 10003 stays.
        assertTrue(shown(home).any { "橙子" in it })
        // The config's tip tells of it.
        assertEquals("长时间未联系的会话已清理\n超过7天未联系且亲密度较低的会话已为你删除",
            (StartTest.dialogView(home, "DeleteTimeoutSessionTipsDialog") as ViewGroup).let { (it.getChildAt(0) as TextView).text })
    }

    /** Every view under [view]. */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The group IM and its calls, as the next start with the privacy consent given sets them up; closed after the test. */
    private fun openGroupIm() {
        // Sets up the group IM; HMR.close is queued in undo to close it after the test.
        ServiceLocator.find(IIMChatService::class.java)!!.initGroupChat()
        undo += { HMR.close(null) }
    }

    @Test
    fun theGroupSquareRowOpensTheSquareWithItsBannersAndNotices() {
        // Only with this row does 10001 get the group square entry.
        rows("groupSquare", JSONObject().put("uid", 10001))
        rows("squareBanners", JSONObject().put("id", 1).put("imageUrl", "https://img.example/s1.png").put("jumpUrl", "https://act.example/s1"))
        // The notice is HTML. Its visible text is the words without the bold tag.
        rows("squareNotices", JSONObject().put("html", "<b>周末</b>家族赛"))
        val home = logIn()
        openGroupIm()
        openTab(home)
        row(home, "群聊广场").performClick()
        val square = StartTest.started()!!
        assertTrue(square is SquareActivity)
        ShadowLooper.idleMainLooper()
        assertTrue("周末家族赛" in StartTest.visibleTexts(square.window.decorView))
        // The square's banner is shown as an ImageView tagged with its image URL.
        assertTrue(views(square.window.decorView).any { it is ImageView && it.tag == "https://img.example/s1.png" })
    }

    @Test
    fun theFamilyRowShowsTheGroupChatsLastMessageAndOpensTheGroupChat() {
        val home = logIn()
        openGroupIm()
        // Writes a group session and its last message straight into the group IM's local store.
        val db = LocalDataSource()
        // The writes run on a separate thread, and join() waits for them before the tab loads.
        thread {
            db.insertNewSession(Session2("5001", "10001", "5001", "周末乐队", 0, System.currentTimeMillis()), 10001)
            db.insertNewMsg(Message2("u1", 1, "5001", 10002, content = "今晚集合", insertTime = 1), 10001)
        }.join()
        // Deletes the session and its messages for 10001 after the test, on a thread that is
        // joined again.
        undo += { thread { db.deleteSessions(arrayListOf("5001"), 10001); db.deleteMsgByIds(arrayListOf("5001"), 10001) }.join() }
        openTab(home)
        row(home, "周末乐队").let { assertTrue("今晚集合" in StartTest.visibleTexts(it)); it.performClick() }
        val chat = shadowOf(home).nextStartedActivity
        // The tap starts GroupChatActivity with the group id as its "key_group_id" extra.
        assertEquals(GroupChatActivity::class.java.name to "5001", chat.component!!.className to chat.getStringExtra("key_group_id"))
    }
}
