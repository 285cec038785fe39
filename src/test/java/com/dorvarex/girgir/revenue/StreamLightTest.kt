/*
 * Builds a StreamLightItemView inside a chat activity's decor view and drives it with a first
 * entry and then combo updates, advancing the main looper's clock in fixed steps. The bomb
 * listener records the number on the combo view at each bomb, and the hide listener records the
 * hide. Together they show which combo bombed and when the banner left. The first test counts from
 * 3 to 6, expects one bomb at 5, then a hide after a long gap. The second only checks that the
 * combo panel shows when the broadcast info has no extension JSON.
 */
package com.dorvarex.girgir.revenue

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import com.dorvarex.girgir.revenue.streamlight.bean.GiftBroadcastInfo
import com.dorvarex.girgir.revenue.streamlight.bean.GiftComboInfo
import com.dorvarex.girgir.revenue.streamlight.bean.StreamLightCombo
import com.dorvarex.girgir.revenue.streamlight.bean.StreamLightEntry
import com.dorvarex.girgir.revenue.streamlight.widget.StreamLightItemView
import com.dorvarex.girgir.revenue.streamlight.widget.YellowNumPicView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The stream-light banner: a combo of gifts counts up, bombs on every fifth hit and leaves when no hit follows. */
@RunWith(RobolectricTestRunner::class)
class StreamLightTest {
    @After
    fun end() = StartTest.endConnection()

    @Test
    fun aComboCountsUpBombsOnTheFifthAndLeaves() {
        val chat = StartTest.open(Intent(StartTest.logIn(), ChatActivity::class.java).putExtra(ChatActivity.UID_KEY, 10002L))
        val banner = StreamLightItemView(chat)
        (chat.window.decorView as ViewGroup).addView(banner)
        val events = ArrayList<String>()
        banner.bombListener = object : StreamLightItemView.OnBombListener {
            // Reading the number at bomb time ties each bomb to the combo that caused it.
            override fun onBomb(ivGiftIcon: ImageView?) { events += "bomb ${banner.findViewById<YellowNumPicView>(R.id.tv_combo).num}" }
        }
        banner.hideListener = object : StreamLightItemView.OnHideListener {
            override fun onStreamStartHide() {}
            override fun onStreamHide() { events += "hide" }
        }
        val effect = """{"largeSize":"","borderLight":"","sweepLight":""}"""
        banner.setStreamLightData(StreamLightEntry("小雨", "", "送出 玫瑰", "", 1, 3, 1, effect, 2000,
            GiftBroadcastInfo(10002, GiftComboInfo(3), """{"sendGiftType":1}""")))
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // Combos arrive 400 ms apart, so the banner never goes idle long enough to leave; of 4, 5
        // and 6, only 5 is a multiple of five, hence one bomb.
        for (combo in 4L..6L) {
            banner.playCombo(StreamLightCombo(combo, 2000, effect, 1))
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        }
        assertEquals(listOf("bomb 5"), events)
        assertEquals(6L, banner.findViewById<YellowNumPicView>(R.id.tv_combo).num)
        // With no combo for 2500 ms, longer than the 2000 each combo carried, the banner hides and
        // ends INVISIBLE rather than GONE.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertEquals(listOf("bomb 5", "hide"), events)
        assertEquals(View.INVISIBLE, banner.visibility)
    }

    @Test
    fun aGiftWithoutExtensionTextShowsTheComboPanel() {
        val chat = StartTest.open(Intent(StartTest.logIn(), ChatActivity::class.java).putExtra(ChatActivity.UID_KEY, 10002L))
        val banner = StreamLightItemView(chat)
        (chat.window.decorView as ViewGroup).addView(banner)
        banner.setStreamLightData(StreamLightEntry("小雨", "", "送出 玫瑰", "", 1, 3, 1,
            """{"largeSize":"","borderLight":"","sweepLight":""}""", 2000, GiftBroadcastInfo(10002, GiftComboInfo(3), null)))
        // Checked at once, with no looper idling after the data is set.
        assertEquals(View.VISIBLE, banner.findViewById<View>(R.id.rl_combo).visibility)
    }
}
