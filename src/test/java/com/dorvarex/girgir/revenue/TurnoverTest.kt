/*
 * Tests the app's turnover client against the server: recharge through the pay UI, every service
 * call with its callbacks, and pushes. PayChannel.answer decides whether a charge order is paid.
 * It refuses unless a test replaces it, and end restores that. A second connection, other, stands
 * for user 10002 so that pushes to a gift's receiver can be heard. Balances are read from the
 * server's table and compared with the account of type 76 in the pay service's live data, so the
 * client's cached balance must track the server's.
 */
package com.dorvarex.girgir.revenue

import android.app.AlertDialog
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.google.protobuf.nano.MessageNano
import com.irpcservice.LocalRPCService
import com.lorranex.turnover.Turnover
import com.lorranex.turnover.protocol.IFail
import com.lorranex.turnover.protocol.ISuccess
import com.lorranex.turnover.protocol.service.ProtocolPbListener
import com.lorranex.turnover.service.ProtocolSender
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import protocolmodel.ProtocolError
import server.PayChannel
import server.Server
import server.TurnoverService
import service.ServiceLocator
import turnover.yrpc.message.*
import turnoverproto.CurrencyOrPropsUpdateMessage
import turnoverproto.GiftBagAddMessage

/** The turnover protocol: each call's answer or failure, top-up through the unpaid pay channel, pushes. */
@RunWith(RobolectricTestRunner::class)
class TurnoverTest {
    /**
     * Second client connection, logged in as 10002 only in the push test; logging out in end keeps
     * it from carrying over.
     */
    private val other = LocalRPCService()

    @After
    fun end() {
        // Back to refusing every charge, so a test that approves payments does not leak into the
        // next one.
        PayChannel.answer = { false }
        other.logout()
        StartTest.endConnection()
    }

    private fun coins(uid: Long) = Server.state.table("balances").first { it.optLong("uid") == uid }.optLong("coins")

    @Test
    fun rechargeReachesTheServerAndTheUnpaidOrderAddsNoCoins() {
        val activity = StartTest.logIn()
        val before = coins(10001)
        ServiceLocator.getService(IPayUIService::class.java)!!.showRecharge(activity)
        ShadowLooper.idleMainLooper()
        // Item index 1 must be the 300 order, as the charge row below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        ShadowLooper.idleMainLooper()

        val order = Server.state.table("charges").last()
        assertEquals(300L, order.optLong("amount"))
        assertFalse(order.optBoolean("paid"))
        // The order's extra JSON must carry a 36-character traceId, though this test passes none
        // itself.
        assertEquals(36, JSONObject(order.optString("extra")).optString("traceId").length)
        assertEquals(before, coins(10001))
        // Neither the server balance nor the type 76 account in the cached live data moves for an
        // unpaid order.
        assertEquals(before, ServiceLocator.getService(IPayUIService::class.java)!!.userAccountLiveData.value!!.accounts!!.first { it.type == 76 }.amount)
        assertEquals("支付未完成，钻石未到账", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPaidOrderAddsItsCoins() {
        StartTest.logIn()
        // Approves only an order of exactly 60, so the charge below is paid.
        PayChannel.answer = { it.amount == 60L }
        val before = coins(10001)
        (ServiceLocator.getService(IPayUIService::class.java) as com.dorvarex.girgir.revenue.charge.PayUIService).charge(60)
        ShadowLooper.idleMainLooper()
        assertEquals(before + 60, coins(10001))
        assertEquals(before + 60, ServiceLocator.getService(IPayUIService::class.java)!!.userAccountLiveData.value!!.accounts!!.first { it.type == 76 }.amount)
    }

    @Test
    fun eachCallHandsItsAnswerOrFailureToItsCallback() {
        StartTest.logIn()
        val answers = ArrayList<Any?>()
        val failures = ArrayList<ProtocolError>()
        // A new success callback for each call, its type inferred from that call, appending the
        // answer's data.
        fun <T> ok() = ISuccess<T> { answers += it.data }
        val fail = IFail { e, _ -> failures += e }
        // All calls are sent before any idling, and the indexes below rely on answers arriving in
        // the order the calls were made.
        with(Turnover.service) {
            getUserAccount(UserAccountRequest(), ok(), fail, null)
            getChargeCurrencyConfig("t", ChargeCurrencyConfigRequest(), ok(), fail, null)
            consumeAndUse(ConsumeAndUseRequest().apply { toUid = 10002; propId = 101; count = 1 }, ok(), fail, null)
            consumeAndUseMultiple(ConsumeAndUseMultipleRequest().apply { toUids = longArrayOf(10002); propId = 101; count = 1 }, ok(), fail, null)
            exchangeCurrency(ExchangeCurrencyRequest().apply { fromType = 76; toType = 77; amount = 1 }, ok(), fail, null)
            getAnchorRecvPropIds(AnchorRecvPropIdsRequest().apply { anchorUid = 10002 }, ok(), fail, null)
            getAnchorRecvProps(AnchorRecvPropsRequest().apply { anchorUid = 10002 }, ok(), fail, null)
            getGiftBag(GiftBagRequest(), ok(), fail, null)
            payPreCheck(PayPreCheckRequest().apply { amount = 1 }, ok(), fail, null)
            getPropDetailByAppId(PropDetailRequest().apply { propId = 102 }, ok(), fail, null)
            getPropSimpleByAppId(PropSimpleRequest(), ok(), fail, null)
            getPropsByAppId(PropsByAppIdRequest(), ok(), fail, null)
            getRecvPropsRec(RecvPropsRecRequest(), ok(), fail, null)
            getSendPropsRec(SendPropsRecRequest(), ok(), fail, null)
            toInfo(ToInfoRequest().apply { toUid = 10002 }, ok(), fail, null)
            useItem(UseItemRequest().apply { toUid = 10002; propId = 101; count = 1 }, ok(), fail, null)
            getUserCouponStore("t", UserCouponStoreRequest(), ok(), fail, null)
            getUserProps(UserPropsRequest(), ok(), fail, null)
            chargeCurrency("trace-1", "1.0", ChargeCurrencyRequest().apply { amount = 60; extra = "{}" }, ok(), fail, null)
            // Refusals: too few coins, too few of a bag's gift, no such gift.
            consumeAndUse(ConsumeAndUseRequest().apply { toUid = 10002; propId = 102; count = 99 }, ok(), fail, null)
            useItem(UseItemRequest().apply { toUid = 10002; propId = 101; count = 99 }, ok(), fail, null)
            getPropDetailByAppId(PropDetailRequest().apply { propId = 9 }, ok(), fail, null)
        }
        ShadowLooper.idleMainLooper()
        // The 19 successful calls run from getUserAccount to chargeCurrency; the three refusals
        // reach only fail, in order.
        assertEquals(19, answers.size)
        assertEquals(listOf(1001, 1002, 1003), failures.map { it.code })
        assertEquals("ConsumeAndUse", failures[0].functionName)
        // Counting the calls from 0, index 11 is getPropsByAppId's answer and index 9 is
        // getPropDetailByAppId's.
        assertEquals(5, (answers[11] as PropsByAppIdResponse).props.size)
        assertEquals("跑车", (answers[9] as PropDetailResponse).prop.name)
        // chargeCurrency's first argument ends up as the traceId in the stored order's extra JSON.
        assertEquals("trace-1", JSONObject(Server.state.table("charges").last().optString("extra")).optString("traceId"))
    }

    @Test
    fun pushesReachTheAppAndTheBalanceFollows() {
        StartTest.logIn()
        // The second user must be connected and logged in before the gift, so the push to 10002
        // has somewhere to go.
        other.connect()
        other.login(10002)
        val received = ArrayList<MessageNano>()
        // A ProtocolSender over other hears what is pushed to 10002; Turnover.sender is the app's
        // own, which hears pushes for 10001.
        ProtocolSender(other).addMessageListener(object : ProtocolPbListener {
            override fun onCurrencyOrPropsUpdate(message: CurrencyOrPropsUpdateMessage) { received += message }
        })
        Turnover.sender!!.addMessageListener(object : ProtocolPbListener {
            override fun onGiftBagAdd(message: GiftBagAddMessage) { received += message }
        })
        val pay = ServiceLocator.getService(IPayUIService::class.java)!!
        // No callbacks: this gift is observed only through the push and the balance.
        Turnover.service.consumeAndUse(ConsumeAndUseRequest().apply { toUid = 10002; propId = 101; count = 2 }, null, null, null)
        TurnoverService.addToBag(10001, 102, 1)
        ShadowLooper.idleMainLooper()

        // Both listeners append to one list, so the receiver's currency update must arrive before
        // the bag push.
        assertEquals(101, (received[0] as CurrencyOrPropsUpdateMessage).propId)
        assertEquals(2, (received[0] as CurrencyOrPropsUpdateMessage).propCount)
        assertEquals(102, (received[1] as GiftBagAddMessage).propId)
        // After the gift, the cached type 76 account must equal the server balance.
        assertEquals(coins(10001), pay.userAccountLiveData.value!!.accounts!!.first { it.type == 76 }.amount)
    }
}
