package com.dorvarex.girgir.home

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
import server.Server
import java.util.concurrent.TimeUnit

/** The old-friend-online card on the main screen, when the server reports a friend back online. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OldFriendCardTest {

    @After
    fun end() {
        Server.state.user(10001)!!.remove("identificationStatus")
        StartTest.endConnection()
    }

    private fun hellos() = Server.state.table("messages").count { it.optLong("fromUid") == 10001L && it.optLong("toUid") == 10002L }

    private fun logInWithAFriendBack(): MainActivity {
        Server.state.table("oldFriendLogins").add(JSONObject().put("uid", 10001).put("friendUid", 10002))
        return StartTest.logIn() as MainActivity
    }

    @Test
    fun theCardNamesTheFriendAndItsHelloReachesThem() {
        Server.state.user(10001)!!.put("identificationStatus", 1)
        val main = logInWithAFriendBack()
        val card = StartTest.dialogView(main, OldFriendFloatDialog.TAG)!!
        assertEquals(listOf("你的老朋友阿杰上线了", "打招呼"), StartTest.visibleTexts(card))
        val before = hellos()
        card.findViewById<android.view.View>(R.id.old_friend_float_dialog_hello_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(before + 1, hellos())
        assertEquals("好久不见，最近好吗？", JSONObject(Server.state.table("messages").last().optString("text")).optString("text"))
    }

    @Test
    fun theCardClosesAfterItsCountdownAndAnUnverifiedUserSendsNoHello() {
        val main = logInWithAFriendBack()
        val card = StartTest.dialogView(main, OldFriendFloatDialog.TAG)!!
        val before = hellos()
        card.findViewById<android.view.View>(R.id.old_friend_float_dialog_hello_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(before, hellos())
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertNull(StartTest.dialogView(main, OldFriendFloatDialog.TAG))
    }
}
