/*
 * Robolectric tests of the profile activity as uid 10001, reached through
 * IUserService.openProfileActivity or from the main screen, on a fixed 360x640 dp xhdpi screen.
 * Each test drives views, drains the main looper, and then checks both what is shown, through
 * StartTest.visibleTexts, and the rows in the server's tables. option() works the bottom menu by
 * finding a label's index among the menu's visible texts and clicking the child at that same
 * index, so it relies on each menu item showing exactly one text, in child order. Tests that
 * change server rows restore them in finally. The @After hook removes 10001's relations and
 * remarks and clears the follow cache.
 */
package com.dorvarex.girgir.profile

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.edit.ProfileEditActivity
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import com.dorvarex.girgir.personal.R
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.profile.widget.GuardView
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.VideoChatActivity
import com.duowan.voice.videochat.VideoChatService
import com.duowan.voice.videochat.api.IVideoChatService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.Server
import service.ServiceLocator
import java.time.Year

/** The profile page as uid 10001: another user's, reached from the home feed, and one's own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileTest {

    @After
    fun end() {
        // Follow, block and remark rows written by any test are dropped, so each test starts with
        // none.
        Server.state.table("relations").removeAll { it.optLong("uid") == 10001L }
        Server.state.table("remarks").removeAll { it.optLong("uid") == 10001L }
        ServiceLocator.find(IFollowService::class.java)!!.clearCache()
        StartTest.endConnection()
    }

    private fun texts(page: Activity): List<String> {
        // Drains pending work first, so texts set by callbacks that are still queued are included.
        ShadowLooper.idleMainLooper()
        return StartTest.visibleTexts(page.window.decorView)
    }

    private fun open(uid: Long): Activity {
        StartTest.logIn()
        // Opens the profile through the user service with "home" as the source; the started
        // activity is then read back from StartTest.
        ServiceLocator.find(IUserService::class.java)!!.openProfileActivity(uid, "home")
        return StartTest.started()!!
    }

    /** Taps the bottom menu's item [text], then types [input] into the dialog it opens and confirms. */
    private fun option(page: Activity, text: String, input: String? = null) {
        // A test calls option() several times in a row; without this pause the later taps on the
        // menu button would be ignored.
        Thread.sleep(600) // the button takes one tap in 500 ms
        page.findViewById<View>(R.id.profile_option).performClick()
        val menu = ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup
        // The label's index in the visible texts is used as the child index inside the content's
        // first ViewGroup. If the label is absent, indexOf gives -1, getChildAt returns null and
        // the click throws.
        StartTest.visibleTexts(menu).indexOf(text).let { ((menu.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(it).performClick() }
        if (input != null) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.findViewById<EditText>(android.R.id.custom) ?: findEdit(dialog.window!!.decorView))!!.setText(input)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first and in child order: returns the first EditText found, or null when the tree has
     * none.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun tappingAUserOnTheHomeTabShowsTheirProfileAndItsChatButtonOpensTheChat() {
        val page = firstHomeUser(StartTest.logIn())
        assertTrue(page is ProfileActivity)

        val texts = texts(page)
        // The age is computed from the current year with 1996 as the birth year, so the check
        // holds in any year; in 2030, for example, it expects 34岁.
        assertTrue(texts.containsAll(listOf("阿杰", "在线", "关注", "${Year.now().value - 1996}岁 | 180cm | 设计师", "真人认证", "篮球", "关于我：周末爱打球")))
        // The avatar's image URL is read from the view's tag rather than from a loaded bitmap.
        assertEquals("https://img.example/a/10002.jpg", page.findViewById<View>(R.id.iv_avatar).tag)
        page.findViewById<View>(R.id.tv_chat).performClick()
        val chat = StartTest.started()!!
        // The chat must open for the profile's uid, which is carried in the long extra "uid".
        assertEquals(ChatActivity::class.java to 10002L, chat.javaClass to chat.intent.getLongExtra("uid", 0))
    }

    @Test
    fun followBlockAndARemarkChangeTheServerAndThePage() {
        val page = open(10002)
        page.findViewById<View>(R.id.tv_follow).performClick()
        ShadowLooper.idleMainLooper()
        // The follow button's text turns to 已关注 once the server's answer is handled, and the row
        // must exist on the server.
        assertEquals("已关注", page.findViewById<TextView>(R.id.tv_follow).text.toString())
        assertTrue(Server.state.table("relations").any { it.optLong("uid") == 10001L && it.optLong("targetUid") == 10002L && it.optString("type") == "follow" })

        option(page, "拉黑")
        assertEquals("已拉黑", ShadowToast.getTextOfLatestToast())
        assertTrue(Server.state.table("relations").any { it.optLong("targetUid") == 10002L && it.optString("type") == "block" })

        // The toast is reset so that the null check below proves a valid remark shows no toast at
        // all.
        ShadowToast.reset()
        option(page, "设置备注", "篮球阿杰")
        // A remark of up to 12 characters is shown on the page with the 备注： prefix.
        assertTrue(texts(page).contains("备注：篮球阿杰"))
        assertNull(ShadowToast.getTextOfLatestToast())
        // This remark is longer than 12 characters and is expected to be refused with the length
        // toast.
        option(page, "设置备注", "一个超过十二个字的非常长的备注名")
        assertEquals("备注名不能超过12个字", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fromTheMineTabEditingOwnNickAndAboutMeStoresThemAndThePagesShowThem() {
        val main = StartTest.logIn()
        // main is kept so that its mine header can be checked after the edit as well.
        val page = ownProfile(main)
        val row = Server.state.user(10001)!!
        val nick = row.optString("nickName")
        try {
            page.findViewById<View>(R.id.fl_edit_bn).performClick()
            val edit = StartTest.started()!!
            assertTrue(edit is ProfileEditActivity)
            // change finds the row of the edit activity whose text starts with label, opens its
            // dialog, types value, confirms and drains the looper. It assumes every child of the
            // content's first ViewGroup is a TextView.
            val change = { label: String, value: String ->
                (edit.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).let { rows ->
                    (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text.startsWith(label) }
                }.performClick()
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                findEdit(dialog.window!!.decorView)!!.setText(value)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                ShadowLooper.idleMainLooper()
            }
            change("昵称", "小雨点")
            change("关于我", "爱看电影")
            // The server row itself must hold both new values, not just the screen.
            assertEquals("小雨点 爱看电影", "${row.optString("nickName")} ${row.optString("aboutMe")}")
            assertTrue(texts(page).containsAll(listOf("小雨点", "关于我：爱看电影")))
            // The mine tab on the main screen must show the new nick too, and its avatar tag must
            // still match the stored URL.
            assertTrue(texts(main).contains("小雨点"))
            assertEquals(row.optString("avatarUrl"), main.findViewById<View>(R.id.mine_avatar).tag)

            // A change the server does not take is not kept.
            val users = Server.state.table("users")
            // Taking 10001's row out of users leaves the server unable to find the user, so the
            // next update fails. The row goes back at the same index in finally, so lookups by
            // position and later tests see the table unchanged.
            val at = users.indexOf(row)
            users.removeAt(at)
            try {
                change("昵称", "没存上")
            } finally {
                users.add(at, row)
            }
            // After the failed change, the current user info still holds the last nick that was
            // stored.
            assertEquals("小雨点", ServiceLocator.find(IUserService::class.java)!!.getCurrentUserInfo()!!.nickName)
        } finally {
            // aboutMe is removed and the nick written back to the value read before the test.
            row.remove("aboutMe")
            row.put("nickName", nick)
        }
    }

    @Test
    fun aUserBannedByTheSystemIsHiddenAndConfirmingBlocksThemAndCloses() {
        // forbidStatus 1 marks 10003 as banned by the system for this test; put returns the
        // server's own JSONObject, so finally can undo it.
        val row = Server.state.user(10003)!!.put("forbidStatus", 1)
        try {
            val page = open(10003) as FragmentActivity
            // The banned user's nick must not appear anywhere on the page.
            assertTrue(texts(page).none { it == row.optString("nickName") })
            // Confirming the CommonDialog shown on opening must both finish the page and write a
            // block row for 10003.
            StartTest.dialogView(page, "CommonDialog")!!.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm).performClick()
            ShadowLooper.idleMainLooper()
            assertTrue(page.isFinishing)
            assertTrue(Server.state.table("relations").any { it.optLong("targetUid") == 10003L && it.optString("type") == "block" })
        } finally {
            row.remove("forbidStatus")
        }
    }

    @Test
    fun theGuardGiftWithTooFewCoinsOffersRechargeAndWithEnoughMakesTheSenderTheGuard() {
        // Coins are set to 199, one short of the 200 the guard gift costs according to the prompt
        // below. The old coins and a copy of the guards table are kept so finally can restore
        // both.
        val balance = Server.state.table("balances").first { it.optLong("uid") == 10001L }
        val coins = balance.optLong("coins")
        // toList takes a copy, so the clear() in finally does not empty the snapshot as well.
        val guards = Server.state.table("guards").toList()
        balance.put("coins", 199)
        try {
            val page = open(10002) as FragmentActivity
            ShadowLooper.idleMainLooper()
            val guard = page.findViewById<GuardView>(R.id.gv_guard)
            // The guard view's first child carries the current guard's avatar in its tag: 10003's
            // before any gift is sent.
            assertEquals("https://img.example/a/10003.jpg", guard.getChildAt(0).tag)
            // send taps the guard, confirms the info dialog, checks the cost prompt, confirms it,
            // and drains the looper.
            val send = {
                guard.performClick()
                StartTest.dialogView(page, "GuardInfoDialog")!!.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm).performClick()
                val confirm = StartTest.dialogView(page, "CommonSingleDialog")!!
                assertTrue(StartTest.visibleTexts(confirm).contains("是否消耗200钻赠送1个守护礼物？"))
                confirm.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm).performClick()
                ShadowLooper.idleMainLooper()
            }
            send()
            // With 199 coins the send is refused: a recharge offer appears, the balance stays 199,
            // and the guard is still 10003.
            assertEquals("钻石不足，去充值？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            assertEquals(199L, balance.optLong("coins"))
            assertEquals("https://img.example/a/10003.jpg", guard.getChildAt(0).tag)

            // 200 is exactly the price, so this send should succeed and leave 0 coins.
            balance.put("coins", 200)
            Thread.sleep(600) // the guard takes one tap in 500 ms
            send()
            assertEquals(0L, balance.optLong("coins"))
            val record = Server.state.table("giftRecords").last()
            // The record must read: from 10001 to 10002, prop 102, count 1.
            assertEquals(listOf(10001L, 10002L, 102L, 1L), listOf("uid", "toUid", "propId", "count").map { record.optLong(it) })
            // After a successful send, the sender, 10001, is shown as the guard.
            assertEquals("https://img.example/a/10001.jpg", guard.getChildAt(0).tag)
        } finally {
            balance.put("coins", coins)
            // The guards table is reset from the snapshot, so 10001 is not left as 10002's guard
            // for later tests.
            Server.state.table("guards").apply { clear(); addAll(guards) }
        }
    }

    @Test
    fun theCallButtonOffersAVoiceOrAVideoCallToTheUser() {
        val page = open(10002)
        page.findViewById<View>(R.id.tv_call).performClick()
        val menu = ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup
        ((menu.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        val link = (ServiceLocator.find(IVideoChatService::class.java) as VideoChatService).link!!
        assertEquals("10002 VIDEO_1V1", "${link.targetUid} ${link.businessType}")
        assertTrue(StartTest.started() is VideoChatActivity)
        // Stops the call so that the link does not outlive this test.
        link.stopChat(true)
        ShadowLooper.idleMainLooper()
    }

    companion object {
        /** From the main screen: the 我的 tab, then the user's avatar: their own profile. */
        fun ownProfile(main: Activity): Activity {
            // The tab click must be drained before mine_user exists to be clicked.
            main.findViewById<View>(com.dorvarex.girgir.R.id.main_tab_mine).performClick()
            ShadowLooper.idleMainLooper()
            main.findViewById<View>(R.id.mine_user).performClick()
            // Drains the looper after the start, so the profile's first loads have filled its
            // views before the caller reads them.
            return StartTest.started()!!.also { ShadowLooper.idleMainLooper() }
        }

        /** From the main screen: the first user of the home tab's feed, their profile. */
        fun firstHomeUser(main: Activity): Activity {
            val list = main.findViewById<RecyclerView>(com.dorvarex.girgir.R.id.home_recommend_list)
            ShadowLooper.idleMainLooper()
            // Measures and lays out the feed at 720x4000 px so the RecyclerView creates its rows;
            // getChildAt(0) only has a view to click after a layout.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 720, 4000)
            list.getChildAt(0).performClick()
            return StartTest.started()!!.also { ShadowLooper.idleMainLooper() }
        }
    }
}
