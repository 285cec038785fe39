package com.dorvarex.girgir.im

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.framework.widget.banner.ConvenientBanner
import com.dorvarex.girgir.im.ChatTest.Companion.openChat
import com.dorvarex.girgir.im.ChatTest.Companion.waitUntil
import com.dorvarex.girgir.im.data.IMDataRepository
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import server.Server
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** What the chat and the profile show from the server's answers: the activity banner, the invisible state, the business card, the VIP's expiring tip. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatServerPartsTest {

    @After
    fun end() = StartTest.endConnection()

    @Test
    fun theChatsBannerShowsTheSeededActivityAndItsTapOpensItsPage() {
        val chat = openChat(10002)
        waitUntil { chat.findViewById<View>(R.id.im_activities_banner_container).isShown }
        val page = chat.findViewById<ConvenientBanner<*>>(R.id.im_activities_banner).getChildAt(0)
        assertEquals("https://img.example/im/31.png", page.tag)
        page.performClick()
        assertEquals("https://page.example/im/31", shadowOf(chat.application).nextStartedActivity.dataString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aUserInvisibleOnTheServerShowsInvisibleInTheChat() {
        val row = Server.state.user(10002)!!.put("invisible", true)
        try {
            val chat = openChat(10002)
            val mark = chat.findViewById<View>(R.id.iv_user_hide_online_status)
            waitUntil { mark.isShown }
            StartTest.save(chat.window.decorView, File("target/chat-invisible.png"))
        } finally {
            row.remove("invisible")
        }
    }

    @Test
    fun wanfengsCardStaysLockedBelowTheThresholdAndShowsHerWeChatOnceTheIntimacyReachesIt() {
        val pair = JSONObject().put("uid", 10005).put("targetUid", 10006).put("intimacy", 99).put("level", 0)
        val intimacies = Server.state.table("intimacies").apply { add(pair) }
        try {
            val chat = openChat(10006, StartTest.logIn("13800000005", "5151"))
            chat.findViewById<View>(R.id.tv_title).performClick()
            val profile = StartTest.started() as FragmentActivity
            ShadowLooper.idleMainLooper()
            assertEquals("亲密度达到后可查看TA的名片\n亲密度 99/100 解锁名片", card(profile))
            pair.put("intimacy", 100)
            Thread.sleep(600) // the card button takes one tap in 500 ms
            assertEquals("情感状态：单身\n微信：wx-wanfeng", card(profile))
        } finally {
            intimacies.remove(pair)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aVipWhoseMembershipEndsInTwoDaysReadsTheExpiringTipOnceADay() {
        fun tips() = IMDataRepository.getMsgsByUid(10005).count { it.systemMsgInfo?.richTextContent?.contains("你的会员特权将于") == true }
        val home = StartTest.logIn("13800000006", "6161") // 晚风, seeded a VIP for 2 more days
        val chat = openChat(10005, home)
        waitUntil { tips() == 1 }
        val end = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(Server.state.user(10006)!!.optLong("vipExpire"))
        waitUntil { StartTest.visibleTexts(chat.findViewById(R.id.rv_chat)).any { it.startsWith("你的会员特权将于${end}过期") } }
        StartTest.save(chat.window.decorView, File("target/chat-vip-tip.png"))

        chat.finish()
        val again = openChat(10005, home)
        waitUntil { again.findViewById<TextView>(R.id.tv_title).text.toString() == "青山" }
        Thread.sleep(500) // the check asks the server on its own thread
        ShadowLooper.idleMainLooper()
        assertEquals(1, tips())
    }

    /** Taps 名片 on [profile] and gives the text of the card it opens, then closes it. */
    private fun card(profile: FragmentActivity): String {
        profile.findViewById<View>(R.id.tv_card).performClick()
        val text = StartTest.dialogView(profile, "CommonDialog")!!.findViewById<TextView>(com.dorvarex.girgir.commonresource.R.id.tv_content).text.toString()
        (profile.supportFragmentManager.findFragmentByTag("CommonDialog") as DialogFragment).dismissNow()
        return text
    }
}
