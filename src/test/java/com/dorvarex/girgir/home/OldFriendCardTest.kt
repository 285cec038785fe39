/*
 * Robolectric tests of the old-friend card that the main screen shows after login when
 * oldFriendLogins has a row for the user who logs in. The man's card sends a fixed hello, and only
 * while his identificationStatus is present. The woman's card takes a typed message and refuses an
 * empty one. sent and lastText read the messages table to check what was stored. end puts
 * identificationStatus 1 back on 10002, because one test removes it.
 */
package com.dorvarex.girgir.home

import android.widget.EditText
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.home.oldfriend.OldFriendFloatDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.Server
import java.util.concurrent.TimeUnit

/** The old-friend-online card on the main screen, when the server reports a friend back online. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OldFriendCardTest {

    @After
    fun end() {
        Server.state.user(10002)!!.put("identificationStatus", 1)
        StartTest.endConnection()
    }

    /**
     * All stored messages from one uid to another, in table order.
     */
    private fun sent(from: Long, to: Long) = Server.state.table("messages").filter { it.optLong("fromUid") == from && it.optLong("toUid") == to }

    /**
     * The stored text field is itself JSON; the message is its inner text field, read from the
     * newest row.
     */
    private fun lastText(from: Long, to: Long) = JSONObject(sent(from, to).last().optString("text")).optString("text")

    /** Logs in as 阿杰 (a man), or as 小雨 (a woman), with the other one back online. */
    private fun logInWithAFriendBack(man: Boolean): MainActivity {
        // uid is the user about to log in and friendUid the friend reported back online, so 10002
        // is shown 10001 and 10001 is shown 10002.
        Server.state.table("oldFriendLogins").add(JSONObject().put("uid", if (man) 10002 else 10001).put("friendUid", if (man) 10001 else 10002))
        // 10001 logs in with StartTest's default phone and code.
        return (if (man) StartTest.logIn("13800000002", "1357") else StartTest.logIn()) as MainActivity
    }

    @Test
    fun theCardNamesTheFriendAndItsHelloReachesThem() {
        val main = logInWithAFriendBack(man = true)
        val card = StartTest.dialogView(main, OldFriendFloatDialog.TAG)!!
        assertEquals(listOf("你的老朋友小雨上线了", "打招呼"), StartTest.visibleTexts(card))
        // Counting before the tap keeps the check independent of messages that earlier tests left
        // in the table.
        val before = sent(10002, 10001).size
        card.findViewById<android.view.View>(R.id.old_friend_float_dialog_hello_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(before + 1, sent(10002, 10001).size)
        assertEquals("好久不见，最近好吗？", lastText(10002, 10001))
    }

    @Test
    fun theCardClosesAfterItsCountdownAndAnUnverifiedUserSendsNoHello() {
        // Without identificationStatus the hello tap stores no message.
        Server.state.user(10002)!!.remove("identificationStatus")
        val main = logInWithAFriendBack(man = true)
        val card = StartTest.dialogView(main, OldFriendFloatDialog.TAG)!!
        val before = sent(10002, 10001).size
        card.findViewById<android.view.View>(R.id.old_friend_float_dialog_hello_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(before, sent(10002, 10001).size)
        // Advancing the looper by 6 seconds runs the card's countdown, after which its dialog is
        // gone.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertNull(StartTest.dialogView(main, OldFriendFloatDialog.TAG))
    }

    @Test
    fun aWomanWritesHerOwnMessageAndAnEmptyOneIsRefused() {
        val main = logInWithAFriendBack(man = false)
        val card = StartTest.dialogView(main, OldFriendFloatDialog.TAG)!!
        // The woman's card shows the intimacy line 亲密度 0 and a send button in place of the hello
        // button.
        assertEquals(listOf("你的老朋友阿杰上线了", "亲密度 0", "发送"), StartTest.visibleTexts(card))
        // Sending with the field still empty only toasts 发送的消息不能为空.
        card.findViewById<android.view.View>(R.id.old_friend_float_dialog_send_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("发送的消息不能为空", ShadowToast.getTextOfLatestToast())
        card.findViewById<EditText>(R.id.old_friend_float_dialog_message_et).setText("下次一起吃饭吧")
        Thread.sleep(600) // the tap guard ignores taps within 500 ms
        // The typed message is stored as the newest text from 10001 to 10002.
        card.findViewById<android.view.View>(R.id.old_friend_float_dialog_send_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("下次一起吃饭吧", lastText(10001, 10002))
    }
}
