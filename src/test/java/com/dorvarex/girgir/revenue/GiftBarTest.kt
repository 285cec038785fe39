/*
 * Robolectric tests of GiftBarDialog, opened from a chat either through
 * IGiftUIService.showGiftDialog or through the chat's gift button, and of what a send leaves in
 * the server's balances, giftBags and giftRecords tables. page() switches the ViewPager, takes the
 * RecyclerView of the fragment at that index, and measures and lays it out so its rows exist.
 * pickCount() opens the count popup and clicks a position in its ListView. Each send taps the send
 * button, drains the looper and reads the tables back. Tests that change a balance or the bag
 * restore it, in finally or at the end of the test.
 */
package com.dorvarex.girgir.revenue

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.im.ChatTest
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogScene
import com.dorvarex.girgir.revenue.gift.giftbar.GiftBarDialog
import com.girgir.proto.nano.GirgirUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.Server
import server.TurnoverService
import service.ServiceLocator
import java.io.File

/** The gift panel from a chat: its pages and the balance from the server, a picked gift sent, too few coins offering an unpaid recharge, too few of a bag's gift refused, the gold page. */
@RunWith(RobolectricTestRunner::class)
class GiftBarTest {
    @After
    fun end() = StartTest.endConnection()

    /**
     * Throws NoSuchElementException when the uid has no balance row.
     */
    private fun coins(uid: Long) = Server.state.table("balances").first { it.optLong("uid") == uid }.optLong("coins")

    /** The gifts in 10001's bag on the server, each with its count. */
    private fun bag() = Server.state.table("giftBags").filter { it.optLong("uid") == 10001L && it.optInt("count") > 0 }
        .map { it.optInt("propId") to it.optInt("count") }

    /** Opens the panel in a chat with 10002 the way the chat does; a send goes to IGiftUIService.sendGift. */
    private fun openChat() =
        StartTest.open(Intent(StartTest.logIn(), ChatActivity::class.java).putExtra(ChatActivity.UID_KEY, 10002L)) as FragmentActivity

    private fun openPanel(chat: FragmentActivity): View {
        val gifts = ServiceLocator.getService(IGiftUIService::class.java)!!
        val receiver = GirgirUser.UserInfo().apply { uid = 10002; nickName = "小雨" }
        // The send callback forwards the receiver, gift and count to IGiftUIService.sendGift with
        // the same 2058, so that is what reaches the server.
        gifts.showGiftDialog(chat, receiver, 2058, 0, GiftDialogScene.GIFT_DIALOG_SCENE_IM) { to, gift, count, _, _, _, _ ->
            gifts.sendGift(chat, 2058, gift, to, count, 0)
        }
        // The dialog's root view is found by its fragment tag.
        return StartTest.dialogView(chat, "GiftBarDialog")!!
    }

    private fun page(panel: View, index: Int): RecyclerView {
        val pager = panel.findViewById<ViewPager>(R.id.vp_gift_pop)
        // Setting currentItem and draining the looper lets the pager create that page's fragment
        // before its view is read.
        pager.currentItem = index
        ShadowLooper.idleMainLooper()
        return ((pager.adapter as GiftBarDialog.Companion.GiftPagerAdapter).mlistFragment[index].view as RecyclerView)
            .also { it.measure(0, 0); it.layout(0, 0, 1000, 1000) }
    }

    private fun pickCount(activity: FragmentActivity, panel: View, position: Int) {
        panel.findViewById<View>(R.id.ll_send_count).performClick()
        // The count list is the app's latest PopupWindow, and position indexes its items; in the
        // chest test those items are 1, 5 and 10.
        val list = shadowOf(activity.application).latestPopupWindow.contentView as ListView
        list.performItemClick(null, position, 0)
    }

    @Test
    fun thePanelShowsTheBalanceAndSendsThePickedGiftOrOffersRecharge() {
        val chat = openChat()
        val panel = openPanel(chat)
        val before = coins(10001)
        assertEquals("$before", panel.findViewById<TextView>(R.id.tv_diamond_count).text)
        // Four tab views are checked, and only three are visible, in this order, so the gold tab
        // stays hidden for 10001.
        assertEquals(listOf("礼物", "守护", "背包"), listOf(R.id.tv_gold, R.id.tv_gift, R.id.tv_guard, R.id.tv_baggage)
            .map { panel.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() })
        // Page 2 is the bag: each row's price field shows the held count as x<count>, matching the
        // server's bag in order.
        assertEquals(bag().map { "x${it.second}" }, page(panel, 2).let { bag -> (0 until bag.childCount).map { bag.getChildAt(it).findViewById<TextView>(R.id.tv_gift_price).text.toString() } })

        val gifts = page(panel, 0)
        assertEquals(3, gifts.adapter!!.itemCount)
        gifts.getChildAt(0).performClick()
        // The first gift at count position 1 is 10 gifts worth 100 intimacy. The balance then
        // falls by exactly 100, so prop 101 costs 10 coins each.
        pickCount(chat, panel, 1)
        assertEquals("亲密度 +100", panel.findViewById<TextView>(R.id.tv_gift_intimate).text)
        panel.findViewById<View>(R.id.tv_send).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(before - 100, coins(10001))
        val record = Server.state.table("giftRecords").last()
        assertEquals(listOf(10001L, 10002L, 101L, 10L), listOf("uid", "toUid", "propId", "count").map { record.optLong(it) })

        // A reopened panel shows the new balance and keeps the last count, 10.
        val again = openPanel(chat)
        assertEquals("${before - 100}", again.findViewById<TextView>(R.id.tv_diamond_count).text)
        assertEquals("10", again.findViewById<TextView>(R.id.tv_send_count).text)
        // Count position 6 is more than the balance can pay for, so nothing is charged and a
        // recharge offer appears instead.
        pickCount(chat, again, 6)
        again.findViewById<View>(R.id.tv_send).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(before - 100, coins(10001))
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("钻石不足，去充值？", shadowOf(offer).message)
        // Accepting the offer opens a payment choice. Item 0 does not complete a payment, so the
        // toast reports it and the coins stay as they were.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(0)
        ShadowLooper.idleMainLooper()
        assertEquals("支付未完成，钻石未到账", ShadowToast.getTextOfLatestToast())
        assertEquals(before - 100, coins(10001))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aVerifiedUserPastTheIncomeFloorHasTheGoldTabWithItsGiftsAndBelowItNone() {
        // Signs in as the account whose balance row is 10002's, the one the income and gold
        // changes below act on, and opens the chat with 10001.
        val chat = ChatTest.openChat(10001, StartTest.logIn("13800000002", "1357")) // 阿杰: verified, income 1200
        fun tapGift(): View {
            chat.findViewById<View>(R.id.iv_gift).performClick()
            ShadowLooper.idleMainLooper()
            return StartTest.dialogView(chat, "GiftBarDialog")!!
        }
        val panel = tapGift()
        // The gold tab must be shown for this user; the tap moves the panel to it.
        panel.findViewById<View>(R.id.tv_gold).apply { assertTrue(isShown) }.performClick()
        val gold = page(panel, GiftBarDialog.getGoldIndex())
        assertEquals(listOf("金玫瑰", "金冠"), (0 until gold.childCount).map { gold.getChildAt(it).findViewById<TextView>(R.id.tv_gift_name).text.toString() })
        // The NATIVE graphics mode of this test lets the panel be drawn for StartTest.save, which
        // writes it to target/gift-gold.png.
        StartTest.save(panel.rootView, File("target/gift-gold.png"))
        (chat.supportFragmentManager.findFragmentByTag("GiftBarDialog") as GiftBarDialog).dismiss()
        ShadowLooper.idleMainLooper()

        // The gold tab shows at an income of 1200 and hides at 999, so the floor lies between
        // them; finally puts 1200 back.
        val balance = Server.state.table("balances").first { it.optLong("uid") == 10002L }.put("totalIncome", 999)
        try {
            assertFalse(tapGift().findViewById<View>(R.id.tv_gold).isShown)
        } finally {
            balance.put("totalIncome", 1200)
        }
    }

    @Test
    fun aRealPersonWithoutTheRealNameCheckHasNoGoldTab() {
        // Only saAuth is removed, and finally puts back 1; without it the gold tab is expected to
        // stay hidden.
        val user = Server.state.user(10002)!!.apply { remove("saAuth") } // 阿杰 stays a real person (identificationStatus 1)
        try {
            val chat = ChatTest.openChat(10001, StartTest.logIn("13800000002", "1357"))
            chat.findViewById<View>(R.id.iv_gift).performClick()
            assertFalse(StartTest.dialogView(chat, "GiftBarDialog")!!.findViewById<View>(R.id.tv_gold).isShown)
        } finally {
            user.put("saAuth", 1)
        }
    }

    @Test
    fun aGoldGiftIsPaidInGoldAndOneCostingMoreGoldThanHeldIsRefused() {
        // 10002 gets 110 gold. Two 10-gold sends leave 90, and the 100-gold gift is then refused
        // because 90 < 100. Coins must not move at any step.
        val balance = Server.state.table("balances").first { it.optLong("uid") == 10002L }.put("gold", 110)
        try {
            val chat = ChatTest.openChat(10001, StartTest.logIn("13800000002", "1357")) // 阿杰: verified, income 1200
            val coins = coins(10002)
            /** Taps the gift button and the 金币 tab, then the gold gift at [index], one of it and send; gives the page's prices. */
            fun sendGold(index: Int): List<String> {
                Thread.sleep(600) // the gift button takes one tap in 500 ms
                chat.findViewById<View>(R.id.iv_gift).performClick()
                ShadowLooper.idleMainLooper()
                val panel = StartTest.dialogView(chat, "GiftBarDialog")!!
                panel.findViewById<View>(R.id.tv_gold).performClick()
                val gold = page(panel, GiftBarDialog.getGoldIndex())
                gold.getChildAt(index).performClick()
                // Count position 0 is one of the gift.
                pickCount(chat, panel, 0)
                panel.findViewById<View>(R.id.tv_send).performClick()
                ShadowLooper.idleMainLooper()
                // The prices are read from the gold page after the send, in row order.
                return (0 until gold.childCount).map { gold.getChildAt(it).findViewById<TextView>(R.id.tv_gift_price).text.toString() }
            }
            assertEquals(listOf("10 金币", "100 金币"), sendGold(0))
            sendGold(0)
            assertEquals(listOf(90L, coins), listOf(balance.optLong("gold"), coins(10002)))
            sendGold(1) // 金冠 costs 100
            assertEquals("金币不足", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf(90L, coins), listOf(balance.optLong("gold"), coins(10002)))
        } finally {
            // Removing gold takes the field out of the row again rather than leaving the 110 set
            // above.
            balance.remove("gold")
        }
    }

    @Test
    fun moreOfABagsGiftThanHeldIsRefusedWithTheServersWords() {
        val chat = openChat()
        val held = bag()
        val panel = openPanel(chat)
        // The first bag gift at a count of 10 is more than the bag holds. The server refuses, its
        // message is shown as the toast, and the bag on the server is unchanged.
        page(panel, 2).getChildAt(0).performClick()
        pickCount(chat, panel, 1)
        assertEquals("10", panel.findViewById<TextView>(R.id.tv_send_count).text)
        panel.findViewById<View>(R.id.tv_send).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("背包里的礼物不够", ShadowToast.getTextOfLatestToast())
        assertEquals(held, bag())
    }

    @Test
    fun aChestGoesTenAtMost() {
        val chat = openChat()
        // Count position 3 picks 99, which the reopened panel keeps. Picking the third gift cuts
        // the count to 10 and limits the choices to 1, 5 and 10.
        pickCount(chat, openPanel(chat), 3)
        (chat.supportFragmentManager.findFragmentByTag("GiftBarDialog") as GiftBarDialog).dismiss()
        ShadowLooper.idleMainLooper()

        val panel = openPanel(chat)
        assertEquals("99", panel.findViewById<TextView>(R.id.tv_send_count).text)
        page(panel, 0).getChildAt(2).performClick()
        assertEquals("10", panel.findViewById<TextView>(R.id.tv_send_count).text)
        panel.findViewById<View>(R.id.ll_send_count).performClick()
        val counts = shadowOf(chat.application).latestPopupWindow.contentView as ListView
        assertEquals(listOf(1, 5, 10), (0 until counts.adapter.count).map { counts.adapter.getItem(it) })
    }

    @Test
    fun inARoomTheBagCannotGoToAllMics() {
        val chat = openChat()
        val sent = ArrayList<Int>()
        val users = listOf(10002L, 10003L).map { GirgirUser.UserInfo().apply { uid = it } }
        // The dialog is built directly for a room, with two mic users and both send-all options.
        // Its callback only records prop ids, so the empty list at the end proves that nothing was
        // sent.
        GiftBarDialog().apply {
            setup(null, 2055, 1L, 10002L, users, showSendAllPackage = true, showSendAllMic = true,
                clickSendCallback = { _, gift, _, _, _, _, _ -> sent += gift.propsId }, scene = GiftDialogScene.GIFT_DIALOG_SCENE_ROOM)
        }.show(chat)
        val panel = StartTest.dialogView(chat, "GiftBarDialog")!!
        // All-mic is turned on before switching to the bag page, so both bag sends below run with
        // all-mic on.
        panel.findViewById<View>(R.id.tv_send_all_mic).performClick()
        panel.findViewById<View>(R.id.tv_baggage).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.tv_send_all_package).visibility)
        panel.findViewById<View>(R.id.tv_send).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("背包礼物不能送给全麦", ShadowToast.getTextOfLatestToast())
        // With all-mic still on, sending the whole bag is refused as well, with its own toast.
        panel.findViewById<View>(R.id.tv_send_all_package).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("送全麦时不能全部赠送背包", ShadowToast.getTextOfLatestToast())
        panel.findViewById<View>(R.id.tv_send_all_mic).performClick()
        assertEquals(emptyList<Int>(), sent)
    }

    @Test
    fun theBagsGiftsGoFromTheBagOneOrAllAndTheOpenBagFollowsThePushes() {
        val chat = openChat()
        val held = bag()
        val before = coins(10001)
        val panel = openPanel(chat)
        page(panel, 2).getChildAt(0).performClick()
        pickCount(chat, panel, 0)
        panel.findViewById<View>(R.id.tv_send).performClick()
        ShadowLooper.idleMainLooper()
        // One of the first bag gift is sent: its server count drops by one, and a gift record with
        // count 1 is written.
        assertEquals(held[0].second - 1, Server.state.table("giftBags").first { it.optLong("uid") == 10001L && it.optInt("propId") == held[0].first }.optInt("count"))
        assertEquals(listOf(10001L, 10002L, held[0].first.toLong(), 1L), Server.state.table("giftRecords").last().let { r -> listOf("uid", "toUid", "propId", "count").map { r.optLong(it) } })

        val again = openPanel(chat)
        // With the bag page already open, gifts that addToBag adds on the server must show up
        // after the looper runs, following the push.
        again.findViewById<View>(R.id.tv_baggage).performClick()
        ShadowLooper.idleMainLooper()
        TurnoverService.addToBag(10001, 101, 2) // not 102: the guard gift would make 10001 the guard of 10002 for the later tests
        ShadowLooper.idleMainLooper()
        assertEquals(bag().map { "x${it.second}" }, page(again, 2).let { list -> (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_gift_price).text.toString() } })
        // Send-all asks for confirmation in a CommonDialog. Confirming empties the bag on the
        // server without spending coins.
        again.findViewById<View>(R.id.tv_send_all_package).performClick()
        StartTest.dialogView(chat, "CommonDialog")!!.findViewById<View>(R.id.tv_confirm).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Pair<Int, Int>>(), bag())
        assertEquals(before, coins(10001))
        // The bag is refilled with the counts read at the start, so later tests find it as before.
        held.forEach { (propId, count) -> TurnoverService.addToBag(10001, propId, count) }
    }
}
