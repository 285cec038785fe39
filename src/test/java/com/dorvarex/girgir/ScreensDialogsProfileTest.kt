/*
 * Robolectric tests that log in through StartTest, walk to a dialog, profile, group or room
 * screen, and check the words, pictures or next screen that screen shows. Each test logs in first,
 * because StartTest.logIn both boots the app and yields the main screen that navigation starts
 * from. Some tests edit rows of the in-memory Server.state. Those rows are live, so each test
 * undoes its edits in a finally block, and the @After step drops the login before the next test.
 */
package com.dorvarex.girgir

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.im.ChatTest
import com.dorvarex.girgir.profile.ProfileGiftRecordActivity
import com.dorvarex.girgir.profile.ProfileTest
import com.dorvarex.girgir.voicegroup.GroupInviteTest
import com.duowan.voice.room.RoomSeatsTest
import com.norvino.voicegroup.setting.GroupSettingActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.Server
import java.io.File

/** Words on dialogs' buttons, group detail's 设置, the room's mic button on entering, and what one's own profile shows, as uid 10001 (the gift record as 10005). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreensDialogsProfileTest {

    /**
     * endConnection logs out the LocalRPCService found in ServiceLocator and forgets every
     * activity controller StartTest tracked, so the next test starts from a fresh login.
     */
    @After
    fun end() = StartTest.endConnection()

    /**
     * This helper throws a ClassCastException unless the view is an ImageView holding a
     * BitmapDrawable, so calling it also asserts what kind of picture is shown.
     */
    private fun bitmap(view: View) = ((view as ImageView).drawable as BitmapDrawable).bitmap

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun groupDetailsSettingShowsItsOwnWordAndOpensTheSettings() {
        val group = GroupInviteTest.ownGroupDetail(StartTest.logIn(), "周末乐队")
        StartTest.save(group.window.decorView, File("target/dialogs-group-detail.png"))
        val setting = group.findViewById<View>(R.id.ivSetting)
        // sameAs compares pixels, so this passes only if the setting icon is drawn from a
        // different picture than the convene icon.
        assertFalse(bitmap(setting).sameAs((group.getDrawable(R.mipmap.groupchat_convene_icon) as BitmapDrawable).bitmap))
        setting.performClick()
        assertEquals(GroupSettingActivity::class.java.name, shadowOf(group.application).nextStartedActivity.component!!.className)
    }

    @Test
    fun theBusinessCardAndTheForbiddenUsersDialogShowTheirButtonsWords() {
        val main = StartTest.logIn()
        // The forbid flag is later put on uid 10002's row, so this test relies on the first home
        // user being 10002.
        val profile = ProfileTest.firstHomeUser(main) as FragmentActivity
        profile.findViewById<View>(R.id.tv_card).performClick()
        // dialogView idles the main looper and returns null when no DialogFragment has that tag,
        // so the !! fails the test if the dialog never appeared.
        val card = StartTest.dialogView(profile, "CommonDialog")!!
        StartTest.save(card.rootView, File("target/dialogs-card.png"))
        assertEquals("确定", text(card, R.id.tv_confirm))
        (profile.supportFragmentManager.findFragmentByTag("CommonDialog") as DialogFragment).dismiss()
        profile.finish()

        // JSONObject.put returns the same object, so row is the server's live user row, and the
        // flag takes effect on the next profile load.
        val row = Server.state.user(10002)!!.put("forbidStatus", 1)
        try {
            val forbidden = ProfileTest.firstHomeUser(main) as FragmentActivity
            val dialog = StartTest.dialogView(forbidden, "CommonDialog")!!
            assertEquals(listOf("取消", "拉黑并退出"), listOf(R.id.tv_cancel, R.id.tv_confirm).map { text(dialog, it) })
            dialog.findViewById<View>(R.id.tv_cancel).performClick()
            // Cancelling the forbidden-user dialog closes the whole profile, not only the dialog.
            assertTrue(forbidden.isFinishing)
        } finally {
            row.remove("forbidStatus")
        }
    }

    @Test
    fun ownProfileHasNoLikeChatCallBarAnothersHasItAndItsCallMenuEndsWithCancel() {
        val main = StartTest.logIn()
        val own = ProfileTest.ownProfile(main)
        // Idling runs the work posted while the profile loaded; only then is the bottom bar's
        // child count final.
        ShadowLooper.idleMainLooper()
        assertEquals(0, own.findViewById<ViewGroup>(R.id.fl_bottom_layout).childCount)
        own.finish()

        main.findViewById<View>(R.id.main_tab_home).performClick()
        val other = ProfileTest.firstHomeUser(main)
        assertEquals(listOf("喜欢", "私聊", "通话"), StartTest.visibleTexts(other.findViewById(R.id.fl_bottom_layout)))
        other.findViewById<View>(R.id.tv_call).performClick()
        // The call menu is a plain Dialog rather than a tagged fragment, so it is read through
        // ShadowDialog.
        assertEquals(listOf("语音通话", "视频通话", "取消"), StartTest.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun theGiftRecordNamesWhoSentWhichGift() {
        // The record shows on a man's own profile: 青山 (10005) got three 玫瑰 from 阿杰.
        val record = JSONObject().put("uid", 10002).put("toUid", 10005).put("propId", 101).put("count", 3).put("amount", 30).put("time", 1L)
        // This second record goes from 10001 to 10002. It must not appear on 10005's own list, and
        // it is the one shown when 10002's list is opened.
        val his = JSONObject().put("uid", 10001).put("toUid", 10002).put("propId", 101).put("count", 1).put("amount", 10).put("time", 2L)
        val records = Server.state.table("giftRecords").apply { add(record); add(his) }
        // shownRecord opens the activity started last, waits until its single TextView has text,
        // and returns the page title together with that text.
        fun shownRecord(): Pair<CharSequence, String> {
            val page = StartTest.started()!!
            val list = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
            ChatTest.waitUntil { list.text.isNotEmpty() }
            return page.title to list.text.toString()
        }
        try {
            val profile = ProfileTest.ownProfile(StartTest.logIn("13800000005", "5151"))
            profile.findViewById<View>(R.id.profile_gift_record).apply { assertTrue(isShown) }.performClick()
            // Only the 10002→10005 record with count 3 is listed, in the form "<sender> 送出礼物
            // <gift> ×3".
            assertEquals("我收到的礼物" to "阿杰 送出礼物 玫瑰 ×3", shownRecord())
            // Another user's record (阿杰's) lists what that user got.
            ProfileGiftRecordActivity.goTo(profile, false, 10002)
            assertEquals("TA收到的礼物" to "小雨 送出礼物 玫瑰 ×1", shownRecord())
        } finally {
            records.removeAll(listOf(record, his))
        }
    }

    @Test
    fun aUserSeatedBeforeEnteringSeesTheMicButtonsState() {
        // 10001 sits on 50005 with the mic on: the button offers 闭麦.
        val room = RoomSeatsTest.tapRoom(RoomSeatsTest.roomTab(), 50005)
        val mic = room.findViewById<View>(R.id.tv_operate_mic)
        assertTrue(mic.isShown)
        // The mic button's background matches the close-mic icon, which is what a seated user
        // whose mic is on should be offered.
        assertTrue((mic.background as BitmapDrawable).bitmap.sameAs((room.getDrawable(R.drawable.icon_room_mic_close) as BitmapDrawable).bitmap))
        RoomSeatsTest.leave(room)
    }
}
