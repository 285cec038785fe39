/*
 * Exercises the video-chat feature end to end under Robolectric, with the app logged in as one
 * user and a second LocalRPCService logged in as the peer. Peer actions go through Server.call as
 * videoChat functions, and each step drains the main looper before the test asserts on the screen,
 * the Thunder engine, or the server tables. The server's "links" table holds the call records, and
 * tests read its last row for the sid and state. Peer pushes are kept by function name in
 * `pushed`. Server user fields and balances a test changes are put back in @After or in finally
 * blocks.
 */
package com.duowan.voice.videochat

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.personal.R as ProfileR
import com.dorvarex.girgir.profile.api.IUserService
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.zeus.ThunderManager
import tv.athena.livesdk.LiveSdk
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.VideoChat
import com.google.protobuf.nano.MessageNano
import com.irpcservice.IRPCService
import com.irpcservice.LocalRPCService
import com.irpcservice.Message
import com.irpcservice.RPCParam
import com.irpcservice.ServiceId
import com.yy.hiidostatis.api.HiidoSDK
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.provider.Settings
import android.widget.TextView
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.VideoChatFrom
import com.duowan.voice.chat.base.DataSourceManager
import com.duowan.voice.videochat.facemask.FaceMaskComponent
import tv.athena.core.sly.Sly
import com.duowan.voice.videochat.event.FaceMaskDropDownEvent
import com.duowan.voice.videochat.facemask.FaceMaskDataSource
import com.duowan.voice.videochat.facemask.IFaceMaskDS
import android.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import androidx.lifecycle.ViewModelProvider
import com.dorvarex.girgir.revenue.gift.giftbar.GiftBarDialog
import com.dorvarex.girgir.revenue.gift.giftbar.GiftBarViewModel
import com.dorvarex.girgir.videobeauty.beauty.BeautyPanelFragment
import com.dorvarex.girgir.videobeauty.repository.ArStickerDataManager
import com.dorvarex.girgir.videobeauty.repository.VideoEffectDataImpl
import com.dorvarex.girgir.videobeauty.sticker.StickerPanelFragment
import com.dorvarex.girgir.videobeauty.utils.StickerPathUtil
import effectserver.StickerCdn
import com.dorvarex.girgir.revenue.streamlight.widget.YellowNumPicView
import turnover.yrpc.message.ConsumeAndUseRequest
import giftstore.GiftResultStore
import org.json.JSONObject
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.TimeUnit
import server.Server
import service.ServiceLocator
import tv.athena.live.component.videoeffect.IVideoEffectService
import tv.athena.live.component.videoeffect.VideoEffectService
import tv.athena.live.component.videoeffect.render.FaceDetectionResult.FaceType

/** 1v1 calls as uid 10001, with 10002 on the other side on their own connection. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VideoChatTest {
    /**
     * A getter, so each read returns the server's current table. last() is the call record most
     * recently written, which is why start() empties it.
     */
    private val links get() = Server.state.table("links")
    /**
     * Cast to the concrete class so tests can reach its link. The cast throws if a different
     * implementation is registered.
     */
    private val service get() = ServiceLocator.find(IVideoChatService::class.java) as VideoChatService
    /**
     * Set by otherSide. step dereferences it with !!, so a test must create the peer before its
     * first step.
     */
    private var other: LocalRPCService? = null
    /** What the other side was pushed. */
    private val pushed = ArrayList<String>()

    /**
     * JUnit builds a new instance per test, so `pushed` and `profile` start empty. The server
     * table is shared, though, and is cleared here so links.last() only sees this test's calls.
     */
    @Before
    fun start() = links.clear()

    @After
    fun end() {
        // The local call is stopped while the peer is still logged in. Idling lets the posted
        // end-of-call work finish before the peer logs out.
        service.link?.stopChat(true)
        ShadowLooper.idleMainLooper()
        other?.logout()
        links.clear()
        // Undoes the identification flag that theCalleeAcceptsAndTheCallerIsTold puts on user
        // 10001.
        Server.state.user(10001)!!.remove("identificationStatus")
        StartTest.endConnection()
    }

    /**
     * Defaults to 10002 as the peer. Tests where the app logs in as 10002 pass 10001 to swap the
     * roles. Each call replaces `other`, so an earlier peer must be logged out first, as the
     * refusal test does.
     */
    private fun otherSide(uid: Long = 10002): LocalRPCService = LocalRPCService().apply {
        connect(); login(uid)
        addMessageListener(object : IRPCService.MessageListener {
            // Only unicast pushes are recorded, and only by function name, so assertions compare
            // lists such as ["inviteUnicast"]. Group pushes are dropped.
            override fun onRecv(serviceId: ServiceId, msg: Message) { pushed += serviceId.functionName }
            override fun onRecv(serviceId: ServiceId, group: String, msg: Message) = Unit
            override fun onRecv(serviceId: ServiceId, group: com.irpcservice.DigitGroup, msg: Message) = Unit
        })
        other = this
    }

    /**
     * Encodes the LinkReq as proto bytes and calls the videoChat service as the peer. Idling
     * afterwards lets the local screen react before the caller asserts.
     */
    private fun step(function: String, req: VideoChat.LinkReq) {
        Server.call(other!!, RPCParam.Builder("videoChat").setFuncName(function).setProtoData(MessageNano.toByteArray(req)).build())
        ShadowLooper.idleMainLooper()
    }

    /**
     * Polls every 20 ms for up to 5 s, which is roughly 250 rounds, and fails with "timed out"
     * past that. Idling the main looper each round lets work posted back from IO threads run,
     * which a plain sleep would not.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun texts(page: Activity): List<String> {
        // Pending posts are drained first, so texts set by the last step are visible.
        ShadowLooper.idleMainLooper()
        return StartTest.visibleTexts(page.window.decorView)
    }

    private fun tap(page: Activity, id: Int) {
        page.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** 10001 calls 10002 from 10002's profile (video): gives the call screen, ringing. */
    private var profile: Activity? = null

    /**
     * The first call connects the peer, logs in, opens 10002's profile and caches it in `profile`.
     * Later calls in the same test reuse that profile without a new peer.
     */
    private fun call(): Activity {
        val profile = profile ?: run {
            otherSide()
            StartTest.logIn()
            ServiceLocator.find(IUserService::class.java)!!.openProfileActivity(10002, "home")
            StartTest.started()!!.also { profile = it }
        }
        profile.findViewById<View>(ProfileR.id.tv_call).performClick()
        // The call-type menu must be the latest dialog shown. The option is picked by child
        // position, so a change in the menu's layout order changes which call type is started.
        val menu = ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup
        ((menu.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        // Returns the most recently started activity, which is the call screen opened by the menu
        // choice.
        return StartTest.started()!!
    }

    @Test
    fun aCalledUserIsRungAcceptsAndBothAreInTheCall() {
        val page = call()
        assertTrue(texts(page).containsAll(listOf("阿杰", "正在等待对方接听…")))
        // Ringing alone has sent the peer exactly one push, the invite.
        assertEquals(listOf("inviteUnicast"), pushed)
        // optLong yields 0 if the row has no sid, and an accept carrying sid 0 would not match
        // this call.
        val sid = links.last().optLong("sid")
        step("accept", VideoChat.LinkReq().apply { this.sid = sid })
        assertTrue(texts(page).contains("通话中"))
        assertTrue(page.findViewById<View>(R.id.btn_chat_hangup).isShown)
        assertEquals("living", links.last().optString("state"))
        assertTrue(service.link!!.isConnected())
    }

    @Test
    fun aRefusedCallClosesTheCallersScreenAndACancelledOneTheCallees() {
        val page = call()
        step("refuse", VideoChat.LinkReq().apply { sid = links.last().optLong("sid") })
        assertTrue(page.isFinishing)
        // The activity finishing does not yet clear service.link, so the test waits for the IO
        // thread's result before starting the second call.
        waitUntil { service.link == null } // the call's end comes back from the IO thread

        // The old peer is logged out before otherSide replaces `other`, so the old connection is
        // not left logged in.
        other!!.logout()
        otherSide()
        // The peer invites 10001, so this time the app is the callee and its incoming-call screen
        // opens.
        step("invite", VideoChat.LinkReq().apply { targetUid = 10001; businessType = 1 })
        val callee = StartTest.started()!!
        assertTrue(texts(callee).containsAll(listOf("阿杰", "邀请你语音通话", "接听")))
        tap(callee, R.id.btn_chat_cancel)
        assertTrue(callee.isFinishing)
        assertEquals("ended", links.last().optString("state"))
        // The callee's cancel reaches the peer as a refuse push, and the call record ends.
        assertEquals("refuseUnicast", pushed.last())
    }

    @Test
    fun theCalleeAcceptsAndTheCallerIsTold() {
        otherSide()
        Server.state.user(10001)!!.put("identificationStatus", 1) // accepting checks the identity
        StartTest.logIn()
        step("invite", VideoChat.LinkReq().apply { targetUid = 10001; businessType = 2 })
        val callee = StartTest.started()!!
        tap(callee, R.id.btn_chat_accept)
        assertTrue(texts(callee).contains("通话中"))
        // Accepting on the callee side pushes only the accept to the peer, so this list has
        // exactly one entry.
        assertEquals(listOf("acceptUnicast"), pushed)
        step("cancel", VideoChat.LinkReq().apply { sid = links.last().optLong("sid") })
        assertTrue(texts(callee).contains("通话中")) // a call going on is not cancelled
    }

    /** 10001's call with 10002, accepted: gives the call screen. */
    private fun inCall(): Activity = call().also { step("accept", VideoChat.LinkReq().apply { sid = links.last().optLong("sid") }) }

    @Test
    fun inTheCallTheControlsMuteSpeakerCameraAndSwapTheViews() {
        // Each control is tapped twice, so every toggle is checked both ways and leaves the engine
        // as it started.
        val page = inCall()
        val engine = ThunderManager.engine!!
        tap(page, R.id.btn_chat_mute)
        assertTrue(engine.localAudioStopped && page.findViewById<View>(R.id.btn_chat_mute).isSelected)
        tap(page, R.id.btn_chat_mute)
        assertFalse(engine.localAudioStopped)
        assertTrue(engine.loudspeaker) // the speaker the button shows on
        tap(page, R.id.btn_chat_speaker)
        assertFalse(engine.loudspeaker)
        tap(page, R.id.btn_chat_speaker)
        assertTrue(engine.loudspeaker)
        tap(page, R.id.btn_chat_camera)
        assertTrue(engine.localVideoStopped && !engine.previewing)
        tap(page, R.id.btn_chat_camera)
        assertTrue(!engine.localVideoStopped && engine.previewing)
        tap(page, R.id.btn_chat_switch_camera)
        assertFalse(service.link!!.isFrontCamera())
        // Before the swap the local preview is in the big container.
        assertSame(page.findViewById<View>(R.id.fl_big), ThunderManager.previewContainer)
        // Tapping the small view swaps the two containers, which the next two assertions check
        // from both sides.
        tap(page, R.id.fl_small)
        assertSame(page.findViewById<View>(R.id.fl_small), ThunderManager.previewContainer)
        assertSame(page.findViewById<View>(R.id.fl_big), service.link!!.remoteVideoContainer())
    }

    @Test
    fun hangingUpAsksFirstThenEndsBothSidesWithTheEndView() {
        // The cast is needed because StartTest.dialogView looks the dialog up on a
        // FragmentActivity.
        val page = inCall() as FragmentActivity
        tap(page, R.id.btn_chat_hangup)
        // The first hangup is cancelled in its confirm dialog, and the call must keep going.
        StartTest.dialogView(page, "CommonDialog")!!.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_cancel).performClick()
        assertTrue(texts(page).contains("通话中"))
        tap(page, R.id.btn_chat_hangup)
        // Only the confirm ends the call: the end view shows, the peer gets hangupUnicast, and the
        // record becomes "ended".
        StartTest.dialogView(page, "CommonDialog")!!.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm).performClick()
        assertTrue(texts(page).contains("通话已结束"))
        assertEquals("hangupUnicast", pushed.last())
        assertEquals("ended", links.last().optString("state"))
        tap(page, R.id.btn_chat_finish)
        assertTrue(page.isFinishing)
    }

    @Test
    fun thePeerHangingUpShowsItsEndViewAndFourHeartBeatFailuresReconnect() {
        val page = inCall()
        val link = service.link!!
        // Three 2s, then a 1, then four 2s. The single reconnect the test expects shows that the 1
        // breaks the first run, and only the later run of four consecutive 2s counts.
        repeat(3) { LiveSdk.connectStatusFlow.tryEmit(2) }
        LiveSdk.connectStatusFlow.tryEmit(1)
        repeat(4) { LiveSdk.connectStatusFlow.tryEmit(2) }
        ShadowLooper.idleMainLooper()
        assertEquals(1, link.reconnectCount)
        // A peer hangup after the reconnect still reaches the local screen and shows its end text.
        step("hangup", VideoChat.LinkReq().apply { sid = links.last().optLong("sid") })
        assertTrue(texts(page).contains("对方已挂断"))
    }

    @Test
    fun aLockedVideoRefusedEndsTheCallAndUnlockedEndsItIfNotStartedIn3s() {
        // JSONObject.put returns the same object, so `callee` is user 10002's server record, and
        // the finally block removes the price from it.
        val callee = Server.state.user(10002)!!.put("unlockPrice", 20)
        val balance = Server.state.table("balances").first { it.optLong("uid") == 10001L }
        val coins = balance.optLong("coins")
        try {
            var page = call() as FragmentActivity
            val confirm = com.dorvarex.girgir.commonresource.R.id.tv_confirm
            // Cancelling the unlock dialog ends the call before it rings, and the caller's screen
            // closes.
            StartTest.dialogView(page, "CommonDialog")!!.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_cancel).performClick()
            ShadowLooper.idleMainLooper()
            assertTrue(page.isFinishing)
            assertEquals("ended", links.last().optString("state"))
            waitUntil { service.link == null }

            // Without this wait the second tap on the call button falls inside the 500 ms window
            // and is ignored.
            Thread.sleep(600) // the call button takes one tap in 500 ms
            page = call() as FragmentActivity
            StartTest.dialogView(page, "CommonDialog")!!.findViewById<View>(confirm).performClick()
            ShadowLooper.idleMainLooper()
            // The 20-coin price is taken at the confirm, and after 2 s the call is still ringing.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
            assertEquals(coins - 20, balance.optLong("coins"))
            assertEquals("unlockUnicast", pushed.last())
            assertEquals("ringing", links.last().optString("state"))
            // One more second, 3 s after the unlock, and a call that has not started ends by
            // itself.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            assertEquals("ended", links.last().optString("state"))
            assertTrue(page.isFinishing)
        } finally {
            callee.remove("unlockPrice")
            balance.put("coins", coins)
        }
    }

    @Test
    fun unlockingTheVideoWithTooFewCoinsReadsTheRefusalInChinese() = withCoins(10001, 10) { balance ->
        val callee = Server.state.user(10002)!!.put("unlockPrice", 20)
        try {
            val page = call() as FragmentActivity
            StartTest.dialogView(page, "CommonDialog")!!.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals("余额不足", ShadowToast.getTextOfLatestToast())
            // The balance is unchanged at 10, which shows the refused unlock charged nothing.
            assertEquals(10L, balance.optLong("coins"))
        } finally {
            callee.remove("unlockPrice")
        }
    }

    /** Taps minimize on the call screen; the system then closes the finished screen. */
    private fun minimize(page: Activity) {
        // The minimize tap only finishes the call screen. Robolectric does not drive a finished
        // activity's lifecycle, so it is paused, stopped and destroyed by hand, which lets the
        // float window take over.
        tap(page, R.id.btn_chat_minimize)
        StartTest.controller(page).pause().stop().destroy()
    }

    /**
     * The float window's dialogs open on whichever activity is on top, so the confirm is looked up
     * there rather than on a fixed screen.
     */
    private fun confirmOnTop() = StartTest.dialogView(ActivityTracker.topActivity as FragmentActivity, "CommonDialog")!!
        .findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm).performClick()

    @Test
    fun aCallMinimizesToItsFloatWindowOnceAllowedComesBackFromItAndItsCloseEndsIt() {
        val page = inCall()
        // With the overlay permission denied, confirming the prompt starts the system's overlay
        // settings and the call screen stays open.
        ShadowSettings.setCanDrawOverlays(false)
        tap(page, R.id.btn_chat_minimize)
        confirmOnTop()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(page.application).nextStartedActivity.action)
        assertFalse(page.isFinishing)

        ShadowSettings.setCanDrawOverlays(true)
        minimize(page)
        // The float window appears over the profile, showing the elapsed call time, while the call
        // record stays "living".
        assertTrue(texts(profile!!).contains("00:00")) // the call's time so far
        assertEquals("living", links.last().optString("state"))
        // Tapping the float window reopens the call screen and hides the window.
        profile!!.findViewById<View>(R.id.cv_minimize).performClick()
        val back = StartTest.started()!!
        assertTrue(texts(back).contains("通话中"))
        assertFalse(profile!!.findViewById<View>(R.id.cv_minimize).isShown)

        minimize(back)
        // The float window's close asks for confirmation, then hangs up like the in-call button
        // does.
        profile!!.findViewById<View>(R.id.iv_close).performClick()
        confirmOnTop()
        ShadowLooper.idleMainLooper()
        assertEquals("ended", links.last().optString("state"))
        assertEquals("hangupUnicast", pushed.last())
        // The safe call treats a removed float view, where findViewById returns null, the same as
        // a hidden one.
        assertFalse(profile!!.findViewById<View>(R.id.cv_minimize)?.isShown == true)
    }

    @Test
    fun aMinimizedCallThePeerEndsShowsWhoEndedIt() {
        ShadowSettings.setCanDrawOverlays(true)
        minimize(inCall())
        // The peer hangs up while only the float window is showing, so the end notice is a dialog
        // on the profile.
        step("hangup", VideoChat.LinkReq().apply { sid = links.last().optLong("sid") })
        assertTrue(StartTest.visibleTexts(StartTest.dialogView(profile as FragmentActivity, "CommonDialog")!!).contains("对方已挂断"))
        assertFalse(profile!!.findViewById<View>(R.id.cv_minimize)?.isShown == true)
    }

    @Test
    fun aMaskedMatchCallMasksOnAcceptAndTheUnlockGiftEndsTheMaskMode() = withCoins(10002, 50) { balance ->
        otherSide(10001)
        val main = StartTest.logIn("13800000002", "1357")
        // Login finishes asynchronously, and the call needs the current user to be 10002.
        waitUntil { ServiceLocator.find(IUserService::class.java)!!.getCurrentUserInfo()?.uid == 10002L }
        // What the quick video match hands on once it paired him with her (VideoMatchTest shows the hand-off).
        service.startVideoChat(main, 10001, VideoChatFrom.INVITE_FROM_MASK, BusinessType.VIDEO_1V1)
        val page = StartTest.started()!! as FragmentActivity
        assertTrue(texts(page).contains("蒙面中，对方暂时看不到你的脸"))
        // The data source is kept here because it is unregistered once the unlock gift is sent.
        // The later reads still see its values.
        val mask = DataSourceManager.get(IFaceMaskDS::class.java) as FaceMaskDataSource
        step("accept", VideoChat.LinkReq().apply { sid = links.last().optLong("sid") })
        // Accepting a masked call turns on both the sticker and the face-mask cover.
        assertEquals(listOf(true, true), listOf(mask.stickerLiveData.value, mask.showFaceMaskCoverData.value))
        val guide = page.findViewById<TextView>(R.id.face_mask_send_gift_guide)
        assertEquals("送出礼物解锁对方视频 10钻石", guide.text.toString())
        guide.performClick()
        waitUntil { DataSourceManager.get(IFaceMaskDS::class.java) == null }
        // The 10-coin unlock gift is paid from the 50-coin balance, leaving 40, and mask mode
        // ends.
        assertEquals(40, balance.optLong("coins"))
        assertEquals(false, mask.stickerLiveData.value)
        assertTrue(page.supportFragmentManager.fragments.none { it is FaceMaskComponent })
        // A later drop of the mask leaves the removed component alone and the call on.
        Sly.post(FaceMaskDropDownEvent())
        ShadowLooper.idleMainLooper()
        // The drop event arrives after the component is gone, and the call screen must stay open.
        assertFalse(page.isFinishing)
    }

    /** Runs [block] with the user's server balance set to [coins], restoring it after. */
    private fun withCoins(uid: Long, coins: Long, block: (JSONObject) -> Unit) {
        // first throws NoSuchElementException if the uid has no balance row. Nested uses restore
        // the balances in reverse order.
        val balance = Server.state.table("balances").first { it.optLong("uid") == uid }
        val before = balance.optLong("coins")
        try {
            block(balance.put("coins", coins))
        } finally {
            balance.put("coins", before)
        }
    }

    @Test
    fun theRevenueBarsQuickGiftAndGiftPanelPayFromTheBalanceAndTooLittleOffersRecharge() = withCoins(10001, 100) { balance ->
        val page = inCall() as FragmentActivity
        // The app config's VIDEO_GIFT_GUIDE_CONFIG offers gift 101 (10 coins) after a minute (counted from the next tick).
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        val quick = page.findViewById<TextView>(R.id.tv_revenue_quick_gift)
        waitUntil { quick.isShown }
        quick.performClick()
        // The quick gift costs 10 of the 100 coins, and the server records sender, receiver and
        // prop id.
        waitUntil { balance.optLong("coins") == 90L }
        val record = Server.state.table("giftRecords").last()
        assertEquals(listOf(10001L, 10002L, 101L), listOf("uid", "toUid", "propId").map { record.optLong(it) })

        // With an empty balance, sending gift 102 from the full panel brings up the recharge
        // prompt instead of a charge.
        balance.put("coins", 0)
        tap(page, R.id.fl_gift_icon)
        val panel = page.supportFragmentManager.findFragmentByTag("GiftBarDialog") as GiftBarDialog
        panel.selectGift(ViewModelProvider(page)[GiftBarViewModel::class.java].gifts.value!!.first { it.propsId == 102 })
        panel.requireView().findViewById<View>(com.dorvarex.girgir.revenue.R.id.tv_send).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("钻石不足，去充值？", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message)
    }

    @Test
    fun giftsInTheCallPlayOnTheStreamLightBannerWithTheirComboOnBothSides() = withCoins(10001, 10000) {
        val page = inCall() as FragmentActivity
        val sid = links.last().optLong("sid")
        // Clears the remembered tab, gift and count, so the panel opens on its defaults.
        GiftResultStore.instance().recordGiftResult(-1, null, -1) // no tab, gift or count kept from an earlier panel (GiftBarTest's)
        repeat(3) {
            tap(page, R.id.fl_gift_icon)
            val panel = page.supportFragmentManager.findFragmentByTag("GiftBarDialog") as GiftBarDialog
            // The gifts tab, not the one an earlier panel was left on (the bag, after GiftBarTest).
            panel.requireView().findViewById<ViewPager>(com.dorvarex.girgir.revenue.R.id.vp_gift_pop).currentItem = GiftBarDialog.getNormalIndex()
            ShadowLooper.idleMainLooper()
            panel.selectGift(ViewModelProvider(page)[GiftBarViewModel::class.java].gifts.value!!.first { it.propsId == 101 })
            panel.requireView().findViewById<View>(com.dorvarex.girgir.revenue.R.id.tv_send).performClick()
            // The sends are 100 ms apart, so all three count toward one combo.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        val slot = page.findViewById<ViewGroup>(R.id.fl_revenue_streamlight)
        waitUntil { slot.childCount > 0 }
        val banner = slot.getChildAt(0)
        fun shown() = listOf(R.id.tv_send_user_name, R.id.tv_send_gift_name).map { banner.findViewById<TextView>(it).text.toString() } +
            banner.findViewById<YellowNumPicView>(R.id.tv_combo).num
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After a second the banner shows the sender, the gift and the combo of 3.
        assertEquals(listOf("小雨", "送出 玫瑰", 3L), shown())
        // The sender's own combo shows in its slot; a tap on it opens the gift panel.
        val combo = page.findViewById<ViewGroup>(R.id.fl_revenue_combo).getChildAt(0) as TextView
        assertEquals("x3", combo.text.toString())
        assertNull(page.supportFragmentManager.findFragmentByTag("GiftBarDialog"))
        // Tapping the sender's combo reopens the gift panel. The panel is dismissed again so it
        // does not cover the banner checks.
        combo.performClick()
        ShadowLooper.idleMainLooper()
        (page.supportFragmentManager.findFragmentByTag("GiftBarDialog") as GiftBarDialog).dismiss()
        // Four seconds on, the banner is hidden and the combo slot is gone.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(View.INVISIBLE, banner.visibility)
        assertFalse(combo.isShown)
        // The other side sends one back: this side is pushed the gift it received in the call.
        withCoins(10002, 10) {
            // The peer pays for one gift 101 to 10001 in this call's sid, out of its own 10 coins,
            // restored afterwards.
            Server.call(other!!, RPCParam.Builder("TurnoverSvcYrpcService").setFuncName("ConsumeAndUse")
                .setProtoData(MessageNano.toByteArray(ConsumeAndUseRequest().apply { toUid = 10001; propId = 101; count = 1; this.sid = sid })).build())
        }
        waitUntil { banner.isShown }
        // The local banner names the peer as sender, with a count of 1, and shows no combo for
        // this side.
        assertEquals(listOf("阿杰", "送出 玫瑰", 1L), shown())
        assertFalse(combo.isShown)
    }

    private fun hangUp(page: FragmentActivity) {
        tap(page, R.id.btn_chat_hangup)
        StartTest.dialogView(page, "CommonDialog")!!.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Picks the latest reported stats event with this event id and label. last throws
     * NoSuchElementException if none was reported.
     */
    private fun hiido(eventId: String, label: String) =
        HiidoSDK.instance().reported.last { it.values["eventid"] == eventId && it.values["label"] == label }.values

    @Test
    fun theFemaleSideSendsHerFaceResultsOncePerSecondWhileInTheCallAndHerFaceCountAtTheEnd() {
        val camera = ServiceLocator.find(IVideoEffectService::class.java) as VideoEffectService
        val page = call() as FragmentActivity
        // Cleared here, so only the extra info sent from this point on is checked.
        val sent = ThunderManager.engine!!.sentMediaExtraInfo.apply { clear() }
        camera.detect(FaceType.SINGLE)
        // Face results are not sent while the call is still ringing.
        assertTrue(sent.isEmpty()) // still ringing
        step("accept", VideoChat.LinkReq().apply { sid = links.last().optLong("sid") })
        camera.detect(FaceType.MULTI)
        // Results are sent at most once a second. The MULTI detection is sent as 1, and this NONE
        // in the same second is dropped.
        camera.detect(FaceType.NONE) // within the same second
        Thread.sleep(1100)
        // Past the second, NONE is sent as -1, so two results go out in all.
        camera.detect(FaceType.NONE)
        assertEquals(listOf(1, -1), sent.map { GirgirLiveplay.FaceDetectResult.parseFrom(it).hasFace })
        hangUp(page)
        // Hanging up reports one frame with her face, the MULTI detection.
        assertEquals("1", hiido("20605", "0002")["key2"]) // frames with her face
    }

    @Test
    fun theFemaleSideIsToldToShowHerFaceWhenNoneIsSeenByTheConfiguredSecond() {
        otherSide()
        // The face-monitor deadline comes from the app config loaded at launch, so login must
        // happen before the call.
        StartTest.logIn() // the launch loads the app config, whose face monitor asks for her face by the call's 10th second
        val camera = ServiceLocator.find(IVideoEffectService::class.java) as VideoEffectService
        ServiceLocator.find(IUserService::class.java)!!.openProfileActivity(10002, "home")
        profile = StartTest.started()!!
        inCall()
        val sent = ThunderManager.engine!!.sentMediaExtraInfo.apply { clear() }
        camera.detect(FaceType.NONE)
        // 11 s of looper time pass the configured 10th second with no face, so the next result
        // carries the report request.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS) // the call's 10th second passes without her face
        Thread.sleep(1100) // one result a second
        camera.detect(FaceType.NONE)
        // The first result's report is 0 and the one after the deadline is 1.
        assertEquals(listOf(0, 1), sent.map { GirgirLiveplay.FaceDetectResult.parseFrom(it).report })
    }

    @Test
    fun theMaleSideIsOfferedTheReportWhenThePeersStreamTellsHerFaceWentMissing() {
        otherSide(10001)
        StartTest.logIn("13800000002", "1357")
        step("invite", VideoChat.LinkReq().apply { targetUid = 10002; businessType = 2 })
        val page = StartTest.started()!! as FragmentActivity
        tap(page, R.id.btn_chat_accept)
        // Feeds the engine extra info as if sent on 10001's stream, in the same proto the female
        // side sends.
        fun peerSends(hasFace: Int, report: Int) = ThunderManager.engine!!.receiveMediaExtraInfo("10001",
            MessageNano.toByteArray(GirgirLiveplay.FaceDetectResult().apply { this.hasFace = hasFace; this.report = report }))
        peerSends(1, 0)
        // A report value of 2 from the peer makes the male side offer the report button on the end
        // view.
        peerSends(-1, 2) // her face missing past the configured time
        ShadowLooper.idleMainLooper()
        hangUp(page)
        assertTrue(page.findViewById<View>(R.id.btn_chat_end_report).isShown)
        // The stats event carries the peer's uid and the one second her face was seen.
        assertEquals(listOf("10001", "1"), hiido("20605", "0001").let { listOf(it["key1"], it["key2"]) }) // her face seen 1 s
    }

    @Test
    fun thePreviewHandsTheEffectRendererTheUsersKeptStickerAndBeautyLevel() {
        // Points the sticker list at a local CDN, so the panel can load a sticker named
        // "sunglasses".
        VideoEffectDataImpl.listUrl = StickerCdn.start()
        otherSide(10001)
        val main = StartTest.logIn("13800000002", "1357")
        step("invite", VideoChat.LinkReq().apply { targetUid = 10002; businessType = 2 })
        val page = StartTest.started()!! as FragmentActivity
        tap(page, R.id.btn_chat_accept)
        // Neither a sticker nor a beauty level has been picked yet, so the renderer has both null.
        assertEquals(listOf(null, null), ArStickerDataManager.getInstance().effectRender!!.let { listOf(it.sticker, it.beautyLevel) }) // he picked none
        // He picks a sticker on the call's beauty button, hangs up, and picks a beauty level on the prepare page's beauty panel.
        tap(page, R.id.btn_chat_beauty)
        (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1).performClick() // 贴纸设置
        ShadowLooper.idleMainLooper()
        val stickers = page.supportFragmentManager.findFragmentByTag(StickerPanelFragment.TAG)!!.requireView() as ViewGroup
        // The sticker list loads asynchronously, so the test waits until the sticker appears and
        // again until it is selected.
        waitUntil { (0 until stickers.childCount).any { (stickers.getChildAt(it) as TextView).text == "sunglasses" } }
        (0 until stickers.childCount).map(stickers::getChildAt).first { (it as TextView).text == "sunglasses" }.performClick()
        waitUntil { (0 until stickers.childCount).any { stickers.getChildAt(it).isSelected && (stickers.getChildAt(it) as TextView).text == "sunglasses" } }
        // Hanging up keeps the picked sticker for later calls.
        hangUp(page)
        tap(main, R.id.main_tab_room)
        tap(main, R.id.match_room_live)
        val prepare = StartTest.started()!! as FragmentActivity
        tap(prepare, R.id.room_prepare_beauty)
        (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0).performClick() // 美颜设置
        ShadowLooper.idleMainLooper()
        (prepare.supportFragmentManager.findFragmentByTag(BeautyPanelFragment.TAG)!!.requireView() as ViewGroup).getChildAt(2).performClick()
        // The prepare page is finished and destroyed by hand, so the next incoming call's screen
        // is the started activity.
        prepare.finish()
        StartTest.controller(prepare).pause().stop().destroy()
        // His next call's preview starts with both.
        step("invite", VideoChat.LinkReq().apply { targetUid = 10002; businessType = 2 })
        tap(StartTest.started()!!, R.id.btn_chat_accept)
        val render = ArStickerDataManager.getInstance().effectRender!!
        // The next call's renderer starts with the kept sticker's pack path and level 2, from the
        // third child of the beauty panel.
        assertEquals(listOf(StickerPathUtil.getPackPath("sunglasses"), 2), listOf(render.sticker, render.beautyLevel))
    }
}
