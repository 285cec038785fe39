/*
 * Opens the group chat after logging in, feeds gifts straight to onGiftArrive and reads the first
 * gift bar's text, shown as the nickname followed by "x" and the combo count. Time is moved on by
 * GiftDisplayBar.SHOW_MS on the main looper, and endConnection runs after each test.
 */
package com.dorvarex.girgir.voicegroup

import android.content.Intent
import com.dorvarex.girgir.StartTest
import com.norvino.voicegroup.chat.GroupChatActivity
import com.norvino.voicegroup.gift.bean.BaseGiftData
import com.norvino.voicegroup.widget.GiftDisplayBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The group chat's gift bar: combos merge, other gifts wait, one's own gift goes first. */
@RunWith(RobolectricTestRunner::class)
class GiftDisplayTest {
    @After
    fun end() = StartTest.endConnection()

    /**
     * comboId is "c" plus the sender, so gifts from one sender share a combo; target is the combo
     * total handed to the bar.
     */
    private fun gift(sender: Long, nick: String, target: Int, mine: Boolean = false) =
        BaseGiftData(giftId = 3, target = target, price = 10, senderUid = sender, recvUid = 9L, recvNickName = nick, comboId = "c$sender", isMyGift = mine)

    @Test
    fun combosMergeOthersWaitAndOnesOwnGiftGoesFirst() {
        StartTest.logIn()
        val chat = StartTest.open(Intent(RuntimeEnvironment.getApplication(), GroupChatActivity::class.java)) as GroupChatActivity
        val bar = chat.findViewById<GiftDisplayBar>(com.norvino.voicegroup.R.id.first_gift_display_bar)

        chat.onGiftArrive(gift(1, "阿", 1))
        // Same combo: the bar shows 5, the new total, not 1 + 5.
        chat.onGiftArrive(gift(1, "阿", 5))
        assertEquals("阿 x5", bar.getText().toString())
        // A second sender's gift waits while the combo is on the bar.
        chat.onGiftArrive(gift(2, "贝", 1))
        assertEquals("阿 x5", bar.getText().toString())

        // One's own gift replaces the current one at once.
        chat.onGiftArrive(gift(10001, "我", 1, mine = true))
        assertEquals("我 x1", bar.getText().toString())
        // After one SHOW_MS period, the waiting gift from sender 2 comes up.
        ShadowLooper.idleMainLooper(GiftDisplayBar.SHOW_MS, TimeUnit.MILLISECONDS)
        assertEquals("贝 x1", bar.getText().toString())
    }

    @Test
    fun onesOwnComboCountAddsToOnesLastGiftOnAnIdleBar() {
        StartTest.logIn()
        val chat = StartTest.open(Intent(RuntimeEnvironment.getApplication(), GroupChatActivity::class.java)) as GroupChatActivity
        val bar = chat.findViewById<GiftDisplayBar>(com.norvino.voicegroup.R.id.first_gift_display_bar)

        chat.onGiftArrive(gift(10001, "我", 3, mine = true))
        // After SHOW_MS the bar is idle.
        ShadowLooper.idleMainLooper(GiftDisplayBar.SHOW_MS, TimeUnit.MILLISECONDS)
        // Target 0 with count 2 adds to one's last gift, 3 + 2 = 5, and the bar is shown again.
        chat.onGiftArrive(gift(10001, "我", 0, mine = true).apply { count = 2 })
        assertEquals("我 x5", bar.getText().toString())
        assertTrue(bar.isShown)
    }
}
