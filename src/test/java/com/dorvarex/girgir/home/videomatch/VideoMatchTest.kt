package com.dorvarex.girgir.home.videomatch

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest.Companion.controller
import com.dorvarex.girgir.StartTest.Companion.endConnection
import com.dorvarex.girgir.StartTest.Companion.logIn
import com.dorvarex.girgir.StartTest.Companion.started
import com.dorvarex.girgir.home.quick.repo.IBgm
import com.dorvarex.girgir.home.quick.repo.IVQMUserInfo
import com.dorvarex.girgir.home.quick.repo.IVQuickMatchMaleRepo
import com.duowan.voice.shortvideo.play.ShortVideoActivity
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.VideoChatFrom
import com.girgir.proto.liveplay.nano.VideoMatch
import com.irpcservice.LocalRPCService
import com.irpcservice.RPCParam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.Server
import service.ServiceLocator
import java.util.concurrent.TimeUnit

/**
 * Quick video match from the app's start: the male side on the match screen (paired by the
 * server, the call handed on, cancel, the start guard, the waiting state) and the female side's
 * invite (the popup on the main screen, the notification elsewhere).
 */
@RunWith(RobolectricTestRunner::class)
class VideoMatchTest {
    private val calls = ArrayList<String>()
    private val screens = ArrayList<Activity>()
    private val waiting get() = Server.state.table("matchWaiting")
    private val invites get() = Server.state.table("matchInvites")

    @Before
    fun callService() {
        reset() // an earlier screen (another class's test) may have left the match
        // The 1:1 call is not under test here: the hand-off is recorded at its interface.
        ServiceLocator.register(IVideoChatService::class.java, object : IVideoChatService {
            override fun startVideoChat(context: Context, targetUid: Long, from: VideoChatFrom, businessType: BusinessType) {
                calls += "$targetUid $from $businessType"
            }

            override fun isIn1v1Function() = false
            override fun leaveCurrentRoom() {}
        })
    }

    @After
    fun end() {
        // A match screen left open would still take the next test's match pushes (the event bus outlives the test).
        screens.filterNot { it.isDestroyed }.forEach { controller(it).pause().stop().destroy() }
        endConnection()
        reset()
    }

    /** 10001 waits to be matched, with no invite or call open. */
    private fun reset() {
        invites.clear()
        Server.state.table("links").removeAll { it.optLong("caller") == 10002L }
        if (waiting.none { it.optLong("uid") == 10001L }) waiting.add(JSONObject().put("uid", 10001L))
    }

    @Test
    fun aMaleUserIsPairedWithTheWaitingUserAndTheCallStartsWithHerUid() {
        matchScreen()
        waitUntil { calls.isNotEmpty() }
        assertEquals(listOf("10001 INVITE_FROM_MASK VIDEO_1V1"), calls)
        // onCreate starts matching twice: the 30-minute guard lets one request through.
        assertEquals(1, invites.count { it.optLong("peer") == 10002L })
        assertFalse(waiting.any { it.optLong("uid") == 10002L })
    }

    @Test
    fun oncePairedTheScreenDoesNotAskToKeepWaiting() {
        val screen = matchScreen() as FragmentActivity
        waitUntil { calls.isNotEmpty() }
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertTrue(screen.supportFragmentManager.fragments.none { it is DialogFragment })
    }

    @Test
    fun withNobodyToPairTheUserWaitsAndExitCancelsTheMatch() {
        waiting.removeAll { it.optLong("uid") == 10001L }
        val screen = matchScreen()
        val state = ServiceLocator.getService(IVQMUserInfo::class.java)!!
        // The server puts the user in the waiting list and the state says so (the state may hold an earlier test's).
        waitUntil { waiting.any { it.optLong("uid") == 10002L } && state.matchingStateFlow().value?.selfInfo?.autoMatchState?.status == VideoMatch.QUERY_INDEX_STATE_ON }
        assertTrue(ServiceLocator.getService(IVQuickMatchMaleRepo::class.java)!!.isInMatch)
        // The user's own info comes in after login: until then the flow may still hold the last user's.
        waitUntil { state.userInfoFlow().value?.nickName == "阿杰" }

        screen.findViewById<View>(R.id.video_match_exit).performClick()
        assertTrue(screen.isFinishing)
        controller(screen).pause().stop().destroy()
        waitUntil { state.matchingStateFlow().value?.selfInfo?.autoMatchState?.status == VideoMatch.QUERY_INDEX_STATE_OFF }
        assertFalse(waiting.any { it.optLong("uid") == 10002L })
        assertTrue(calls.isEmpty())
    }

    @Test
    fun theWaitingScreenRollsTheTipsTogglesTheMusicAndAsksAfterThirtySeconds() {
        waiting.removeAll { it.optLong("uid") == 10001L }
        val screen = matchScreen() as FragmentActivity
        val tips = screen.findViewById<TextView>(R.id.video_matching_tips)
        // The tips of app config VIDEO_QUICK_MATCH_RANDOM_TEXT, one every 3 s, round and round.
        val texts = listOf("正在为你寻找有缘人", "真诚的微笑最打动人", "保持网络通畅哦")
        val first = texts.indexOf(tips.text.toString())
        assertTrue(first >= 0)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(texts[(first + 1) % 3], tips.text)

        val bgm = ServiceLocator.getService(IBgm::class.java)!!
        screen.findViewById<View>(R.id.video_match_bgm_opr).performClick()
        idle()
        assertTrue(bgm.bgmState())
        Thread.sleep(600) // the tap guard ignores taps within 500 ms
        screen.findViewById<View>(R.id.video_match_bgm_opr).performClick()
        idle()
        assertFalse(bgm.bgmState())

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        val dialog = screen.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().requireView()
        assertEquals("当前匹配的人较多，是否继续等待？", dialog.findViewById<TextView>(R.id.tv_content).text)
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        idle()
        assertEquals("正在为你重新匹配", ShadowToast.getTextOfLatestToast())

        // Back from another screen: a rematch 11 s after the resume.
        ShadowToast.reset()
        controller(screen).pause().resume()
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        assertEquals("正在为你重新匹配", ShadowToast.getTextOfLatestToast())
        waitUntil { waiting.any { it.optLong("uid") == 10002L } }

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        screen.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().requireView()
            .findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aWaitingFemaleUserGetsThePopupOfEachInviteAndEnterStartsTheCall() {
        val main = logIn() as FragmentActivity
        // An Enter that fails (the server lost the invite) leaves the invite with the app.
        otherUserStartsMatching(10002)
        invites.clear()
        popup(main)!!.findViewById<View>(R.id.video_notify_pick).performClick()
        // Discard drops the next invite on the server.
        val next = otherUserStartsMatching(10002)
        popup(main)!!.findViewById<View>(R.id.video_notify_close).performClick()
        waitUntil { dropped(next) }
        assertNull(popup(main))
        assertTrue(calls.isEmpty())

        val invite = otherUserStartsMatching(10002)
        val popup = popup(main)!!
        assertEquals("阿杰 想和你视频", popup.findViewById<TextView>(R.id.video_notify_title).text)
        popup.findViewById<View>(R.id.video_notify_pick).performClick()
        waitUntil { calls.isNotEmpty() }
        assertEquals(listOf("10002 INVITE_FROM_MASK VIDEO_1V1"), calls)
        assertNull(popup(main))
        assertTrue(dropped(invite))
    }

    @Test
    fun aManInACallWithHerIsNotPairedAgainWhenHeReopensTheMatchScreen() {
        val main = logIn("13800000002", "1357")
        val screen = matchScreen(main)
        waitUntil { calls.isNotEmpty() }
        // She took the invite: their call is live.
        invites.clear()
        Server.state.table("links").add(JSONObject().put("sid", 1).put("caller", 10002).put("callee", 10001).put("state", "living"))
        controller(screen).pause().stop().destroy()
        matchScreen(main)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // He waits, unpaired.
        waitUntil { waiting.any { it.optLong("uid") == 10002L } }
        assertTrue(invites.isEmpty())
        assertEquals(1, calls.size)
    }

    @Test
    fun aManLeftWaitingPastTheTimeoutIsToldAndLeavesTheWaitingList() {
        waiting.removeAll { it.optLong("uid") == 10001L }
        matchScreen()
        val state = ServiceLocator.getService(IVQMUserInfo::class.java)!!
        val told = ArrayList<String>()
        val collector = CoroutineScope(Dispatchers.Main).launch { state.timeout().collect { told += it } }
        waitUntil { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); told.isNotEmpty() }
        collector.cancel()
        assertEquals(listOf("匹配超时，请稍后再试"), told)
        assertFalse(waiting.any { it.optLong("uid") == 10002L })
        waitUntil { state.matchingStateFlow().value?.selfInfo?.autoMatchState?.status == VideoMatch.QUERY_INDEX_STATE_OFF }
    }

    @Test
    fun onAnotherScreenTheInviteComesAsANotificationWithPickAndClose() {
        logIn().findViewById<View>(R.id.home_entry_short_video).performClick()
        val other = started() as ShortVideoActivity
        val invite = otherUserStartsMatching(10002)
        val notify = notification(other)!!
        assertEquals("快速匹配邀请", notify.findViewById<TextView>(R.id.video_notify_content).text)
        notify.findViewById<View>(R.id.video_notify_close).performClick()
        waitUntil { dropped(invite) }
        assertNull(notification(other))

        otherUserStartsMatching(10002)
        notification(other)!!.findViewById<View>(R.id.video_notify_pick).performClick()
        waitUntil { calls.isNotEmpty() }
        assertEquals(listOf("10002 INVITE_FROM_MASK VIDEO_1V1"), calls)
        assertNull(notification(other))
    }

    /** User 10002 (a man) logs in (unless [main] is his main screen) and taps the home tab's quick match. */
    @Test
    fun aPaymentPushTellsTheMatchToRefreshTheUser() {
        logIn("13800000002", "1357")
        val charges = java.util.concurrent.CopyOnWriteArrayList<Boolean>()
        val collector = CoroutineScope(Dispatchers.IO).launch {
            ServiceLocator.getService(IVQuickMatchMaleRepo::class.java)!!.chargeUnicast().collect { charges += it }
        }
        try {
            // Pushed until the collector has started: a push with no one collecting is dropped.
            waitUntil {
                if (charges.isEmpty()) Server.unicast(10002, "turnover", "payConsumeConfirm", ByteArray(0))
                charges.isNotEmpty()
            }
            assertEquals(true, charges.first())
        } finally {
            collector.cancel()
        }
    }

    private fun matchScreen(main: Activity = logIn("13800000002", "1357")): Activity {
        main.findViewById<View>(R.id.home_entry_video_match).performClick()
        return (started() as VideoMatchActivity).also { screens += it }
    }

    /** Another user, on their own connection, starts matching: gives the invite the server made. */
    private fun otherUserStartsMatching(uid: Long): Int {
        val other = LocalRPCService().apply { connect(); login(uid) }
        Server.call(other, RPCParam.Builder("videoMatch").setFuncName("startMatch").build())
        other.logout()
        idle()
        return invites.last().optInt("inviteId")
    }

    private fun dropped(inviteId: Int) = invites.none { it.optInt("inviteId") == inviteId }

    private fun popup(activity: FragmentActivity): View? {
        idle()
        return (activity.supportFragmentManager.findFragmentByTag("VMPopWindow") as? DialogFragment)?.view
    }

    private fun notification(activity: FragmentActivity): View? {
        idle()
        return activity.supportFragmentManager.findFragmentByTag("VideoMatchNotifyFragment")?.view
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            idle()
        }
    }
}
