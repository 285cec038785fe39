/*
 * Sends two gifts from a chat with user 10002 through the gift UI service and checks the server's
 * tables directly, not the UI. Three of gift 101 must take 30 coins from 10001 and add a gift
 * record at once. Ninety-nine of gift 102 must be refused with code 1001, take nothing, and raise
 * a dialog whose positive button leads to a recharge dialog. One callback records 0 for each
 * success and the error code for each failure, so codes follows the order of the sends.
 */
package com.dorvarex.girgir.revenue

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.girgir.proto.nano.GirgirUser
import consume.ConsumeAndUseResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import server.Server
import service.ServiceLocator

/** Sending a gift from a chat: the server takes the coins and gives the gift; too few coins offer a recharge. */
@RunWith(RobolectricTestRunner::class)
class GiftSendTest {
    @After
    fun end() = StartTest.endConnection()

    /**
     * Reads the balance straight from the server's balances table; first throws if no row has the
     * uid, so the uid must already have a row.
     */
    private fun coins(uid: Long) = Server.state.table("balances").first { it.optLong("uid") == uid }.optLong("coins")

    @Test
    fun aGiftTakesTheCoinsAndReachesTheReceiverOrOffersRecharge() {
        val home = StartTest.logIn()
        val chat = StartTest.open(Intent(home, ChatActivity::class.java).putExtra(ChatActivity.UID_KEY, 10002L))
        val gifts = ServiceLocator.getService(IGiftUIService::class.java)!!
        val rose = StartTest.onMain { gifts.findGift(101, 2058) }!!
        val car = StartTest.onMain { gifts.findGift(102, 2058) }!!
        val receiver = GirgirUser.UserInfo().apply { uid = 10002 }
        val codes = ArrayList<Int>()
        val callback = object : IDataCallback<ConsumeAndUseResponse> {
            override fun onDataLoaded(data: ConsumeAndUseResponse) { codes += 0 }
            override fun onDataNotAvailable(error: Int, msg: String) { codes += error }
        }
        val before = coins(10001)
        gifts.sendGift(chat, 2058, rose, receiver, 3, 0, callback = callback)
        // Three of gift 101 cost 30 coins, 10 each, and this is checked before any looper idling,
        // so the debit is done by the time sendGift returns.
        assertEquals(before - 30, coins(10001))
        val record = Server.state.table("giftRecords").last()
        assertEquals(listOf(10001L, 10002L, 101L, 3L), listOf("uid", "toUid", "propId", "count").map { record.optLong(it) })

        gifts.sendGift(chat, 2058, car, receiver, 99, 0, callback = callback)
        // Idling runs the work queued on the main looper, such as the refusal callback and its
        // dialog, before they are checked.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(0, 1001), codes)
        // Still 30 below the start: the refused send took no coins.
        assertEquals(before - 30, coins(10001))
        val offer = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("钻石不足，去充值？", shadowOf(offer).message)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("充值钻石", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).title)
    }
}
