package com.dorvarex.girgir.im

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.util.FreeSpaceMonitor
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.ui.chat.ChatFragment
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.voicegroup.GroupInviteTest
import com.google.protobuf.nano.MessageNano
import com.irpcservice.LocalRPCService
import com.irpcservice.RPCParam
import com.syroren.im._internals.bridge.helper.P2PText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import server.Server
import service.ServiceLocator
import java.util.concurrent.TimeUnit

/**
 * Two accounts in turn on one phone: 青山 (a man with a free video voucher), 晚风 (a woman with none,
 * his current guard) and 海棠 (a woman whose guard by 青山 ended in 2020).
 */
@RunWith(RobolectricTestRunner::class)
class ChatAccountTest {
    private val undo = ArrayList<() -> Unit>()
    private val others = ArrayList<LocalRPCService>()

    private fun add(table: String, row: JSONObject) {
        Server.state.table(table).add(row)
        undo += { Server.state.table(table).remove(row) }
    }

    @Before
    fun rows() {
        for ((uid, name, gender) in listOf(Triple(QINGSHAN, "青山", 1), Triple(WANFENG, "晚风", 0), Triple(HAITANG, "海棠", 0))) {
            add("users", JSONObject().put("uid", uid).put("phone", "13800${uid}0").put("smsCode", "$uid").put("nickName", name)
                .put("avatarUrl", "https://img.example/a/$uid.jpg").put("gender", gender).put("birthday", "1997-05-20"))
        }
        add("vouchers", JSONObject().put("uuid", "voucher-$QINGSHAN").put("uid", QINGSHAN).put("minutes", 1))
        add("balances", JSONObject().put("uid", QINGSHAN).put("freeVideoTimes", 1))
        add("guards", JSONObject().put("uid", QINGSHAN).put("targetUid", HAITANG).put("endTime", 1577836800000))
        add("guards", JSONObject().put("uid", WANFENG).put("targetUid", QINGSHAN).put("endTime", System.currentTimeMillis() + 3_600_000))
    }

    @After
    fun end() {
        undo.forEach { it() }
        // The server keeps the texts: none of these accounts' outlives the test.
        listOf("messages", "sessions").forEach { table ->
            Server.state.table(table).removeAll { row -> listOf("fromUid", "toUid", "uid", "targetUid").any { row.optLong(it) in listOf(QINGSHAN, WANFENG, HAITANG) } }
        }
        others.forEach { it.logout() }
        StartTest.endConnection()
    }

    private fun logIn(uid: Long, screen: Activity = StartTest.launch()) = StartTest.logIn("13800${uid}0", "$uid", screen)

    private fun logOut(home: Activity): Activity {
        ServiceLocator.find(ILoginService::class.java)!!.logout(home)
        return StartTest.started()!!
    }

    private fun waitUntil(done: () -> Boolean) {
        repeat(100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    /** The home feed's strike-up button on [name]'s row: the chat with that user ([button] NO_ID: the row itself, the user's profile). */
    private fun chatFromHomeFeed(home: Activity, name: String, button: Int = R.id.tv_chat): FragmentActivity {
        ShadowLooper.idleMainLooper()
        val list = home.findViewById<RecyclerView>(R.id.home_recommend_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        val row = (0 until list.childCount).map(list::getChildAt).first { name in StartTest.visibleTexts(it) }
        (if (button == View.NO_ID) row else row.findViewById<View>(button)).performClick()
        return (StartTest.started() as FragmentActivity).also { ShadowLooper.idleMainLooper() }
    }

    private fun send(chat: FragmentActivity, text: String) {
        chat.findViewById<EditText>(R.id.et_chat).setText(text)
        chat.findViewById<View>(R.id.btn_send).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The messages the chat's list shows. */
    private fun shown(chat: FragmentActivity): List<Msg> = chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        .getChatAdapter().snapshot().mapNotNull { (it as? MsgWithUser)?.msg }

    /** 短视频 on the home tab: it brings the user's free video times and voucher from the server. */
    private fun shortVideos(home: Activity) {
        home.findViewById<View>(R.id.home_entry_short_video).performClick()
        StartTest.started()
    }

    /** The chat with [name] from the home feed, where a text of [uid]'s is refused and shows its tips. */
    private fun refusedText(home: Activity, uid: Long, name: String): FragmentActivity {
        Server.state.user(uid)!!.put("strangerLimit", 0)
        return chatFromHomeFeed(home, name).also { send(it, "在吗") }
    }

    /** [from], on a connection of its own, sends [to] the [texts]. */
    private fun sendAs(from: Long, to: Long, vararg texts: String) {
        val other = LocalRPCService().apply { connect(); login(from) }.also { others += it }
        for (text in texts) {
            val p2p = P2PText().apply { receiver = to; uuid = "$from-$text"; this.text = JSONObject().put("text", text).put("uuid", uuid).toString() }
            other.rpc(RPCParam.Builder("hummer").setFuncName("sendP2P").setProtoData(MessageNano.toByteArray(p2p)).build(), { _, _, _ -> }, { _, _, _, _ -> })
        }
    }

    /** The chat tab: each row's visible texts. */
    private fun chatTab(home: Activity) = GroupInviteTest.rows(home.also { it.findViewById<View>(R.id.main_tab_message).performClick() }, R.id.rv_all_session)
        .map(StartTest::visibleTexts)

    private fun voucherTips(chat: FragmentActivity) = shown(chat).filter { it.systemMsgInfo?.action != null }.map { it.uuid }

    @Test
    fun aLogoutTakesTheVoucherAlongAndItsOwnerHasItAgainAfterHisNextLogin() {
        val home = logIn(QINGSHAN)
        shortVideos(home)
        waitUntil { FreeSpaceMonitor.hasFreeSpace() }

        val hers = refusedText(logIn(WANFENG, logOut(home)), WANFENG, "青山")
        waitUntil { shown(hers).any { it.systemMsgInfo != null } }
        // The voucher check reads its once-a-day mark on an IO thread: 2 s of real time for it.
        repeat(40) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        assertEquals(emptyList<String>(), voucherTips(hers))

        val again = logIn(QINGSHAN, logOut(hers))
        shortVideos(again)
        val his = refusedText(again, QINGSHAN, "晚风")
        waitUntil { voucherTips(his).isNotEmpty() }
        assertEquals(listOf("voucher-$QINGSHAN"), voucherTips(his))
    }

    @Test
    fun anEndedGuardMarksNoSessionRowAndACurrentOneDoes() {
        val home = logIn(QINGSHAN)
        for (uid in listOf(HAITANG, WANFENG)) sendAs(uid, QINGSHAN, "晚上好")
        home.findViewById<View>(R.id.main_tab_message).performClick()
        val list = home.findViewById<RecyclerView>(R.id.rv_all_session)
        fun row(name: String): List<String> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 720, 4000)
            return (0 until list.childCount).map { StartTest.visibleTexts(list.getChildAt(it)) }.first { name in it }
        }
        waitUntil { "守护" in row("晚风") }
        assertEquals(listOf("海棠", "1", "晚上好"), row("海棠"))
    }

    @Test
    fun theNumberBesideBackIsWhatTheOtherChatsHoldUnreadAndHidesOnceTheyAreRead() {
        val home = logIn(WANFENG)
        sendAs(QINGSHAN, WANFENG, "在吗", "晚上好", "睡了吗")
        sendAs(HAITANG, WANFENG, "你好", "周末见")
        GroupInviteTest.chatTabRow(home, "青山").performClick()
        val chat = StartTest.started() as FragmentActivity
        val number = chat.findViewById<TextView>(R.id.tv_msg_num)
        waitUntil { number.isShown && number.text.toString() == "2" }
        assertEquals(R.id.rl_tool, (number.parent as View).id)

        chat.onBackPressed()
        GroupInviteTest.chatTabRow(home, "海棠").performClick()
        val hers = StartTest.started() as FragmentActivity
        waitUntil { hers.findViewById<TextView>(R.id.tv_msg_num).text.toString() == "0" }
        assertEquals(View.GONE, hers.findViewById<View>(R.id.tv_msg_num).visibility)
    }

    @Test
    fun herProfilesChatButtonOpensHerChatAgainAfterItClosedAndFromInsideTheChatClosesOntoIt() {
        val home = logIn(QINGSHAN)
        fun chatFromProfile(): FragmentActivity? = chatFromHomeFeed(home, "晚风", View.NO_ID)
            .also { it.findViewById<View>(R.id.tv_chat).performClick() }.let { StartTest.started() as FragmentActivity? }
        val first = chatFromProfile()!!
        send(first, "周末一起爬山吗")
        first.onBackPressed()
        val chat = chatFromProfile()!!
        waitUntil { shown(chat).any { it.textInfo?.text == "周末一起爬山吗" } }

        chat.findViewById<View>(R.id.tv_title).performClick()
        val profile = StartTest.started()!!
        profile.findViewById<View>(R.id.tv_chat).performClick()
        assertTrue(profile.isFinishing && StartTest.started() == null && !chat.isFinishing)
    }

    @Test
    fun aTextInTheChatBeingReadIsNotUnreadAndAnotherUsersIs() {
        val home = logIn(QINGSHAN)
        val chat = chatFromHomeFeed(home, "海棠")
        // (Texts of earlier tests may still be unread here: the number is counted from what it shows now.)
        val number = chat.findViewById<TextView>(R.id.tv_msg_num).also { ShadowLooper.idleMainLooper() }
        val before = number.text.toString().toInt()
        sendAs(HAITANG, QINGSHAN, "我到了")
        waitUntil { shown(chat).any { it.textInfo?.text == "我到了" } }
        sendAs(WANFENG, QINGSHAN, "你到了吗")
        waitUntil { IMDataRepository.getMsgsByUid(WANFENG).any { it.textInfo?.text == "你到了吗" } }
        waitUntil { number.isShown && number.text.toString() == "${before + 1}" }

        chat.onBackPressed()
        assertEquals(listOf("海棠", "我到了"), chatTab(home).first { "海棠" in it })
    }

    @Test
    fun herConversationsComeBackAtHerNextLoginAndAnotherAccountSeesNoneOfThem() {
        val home = logIn(WANFENG)
        send(chatFromHomeFeed(home, "青山"), "周末一起爬山吗")
        sendAs(HAITANG, WANFENG, "在吗")
        GroupInviteTest.chatTabRow(home, "海棠").performClick()
        send(StartTest.started() as FragmentActivity, "明天见")

        val again = logIn(WANFENG, logOut(home))
        val rows = chatTab(again)
        assertTrue("$rows", rows.any { "青山" in it && "周末一起爬山吗" in it } && rows.any { "海棠" in it && "明天见" in it })
        val his = chatTab(logIn(QINGSHAN, logOut(again)))
        assertTrue("$his", his.none { "明天见" in it })
    }

    private companion object {
        const val QINGSHAN = 10381L
        const val WANFENG = 10382L
        const val HAITANG = 10383L
    }
}
