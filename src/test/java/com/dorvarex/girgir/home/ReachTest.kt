/*
 * These tests log in to the app under Robolectric, tap their way to a deeper screen, and check
 * both the views and the in-process fake server's tables in `Server.state`. Three helpers carry
 * most tests: `feed` lays out the home list so its rows can be read, `filter` drives the feed's
 * filter dialog, and `herProfile` opens uid 10006's profile from the feed. Anything a test adds to
 * the server's tables or its handlers is undone in a finally block, because that state outlives
 * each test. `end` then puts the feed filter back and closes the connection.
 */
package com.dorvarex.girgir.home

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.faceidentify.FaceIdentifyActivity
import com.dorvarex.girgir.home.page.home.RecommendFilterManage
import com.dorvarex.girgir.im.ChatTest
import com.duowan.voice.room.RoomSeatsTest
import com.duowan.voice.room.VoiceRoomActivity
import com.duowan.voice.videochat.VideoChatService
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.zeus.ZeusRoom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.json.JSONArray
import org.json.JSONObject
import com.girgir.proto.nano.VideoChat
import com.google.protobuf.nano.MessageNano
import com.irpcservice.LocalRPCService
import com.irpcservice.RPCParam
import server.GirgirUserService
import server.Lpfm2
import server.Server
import service.ServiceLocator
import tv.athena.livesdk.repo.HeartBeatRepo
import java.io.File
import java.util.concurrent.TimeUnit

/** Parts reached from the app's start by taps: a locked room from the room list, the home feed's filter, the profile's next from the feed, a live user's badge, a call's heartbeat and an uncertified user's 开播. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReachTest {

    @After
    fun end() {
        // The filter choice lives in `RecommendFilterManage` rather than in the activity, so it is
        // reset to 0 here before the next test logs in and reads the feed.
        RecommendFilterManage.setFilterType(0)
        StartTest.endConnection()
    }

    /** The home feed's rows, each its visible texts. */
    private fun feed(main: MainActivity): List<View> {
        // Idling first lets a pending feed load post its rows before the list is measured.
        ShadowLooper.idleMainLooper()
        val list = main.findViewById<RecyclerView>(R.id.home_recommend_list)
        // A RecyclerView only binds rows that fit its height, so an exact 720 × 4000 px box lets
        // every row of the test data be bound; a row past 4000 px would be missing from the
        // result.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        // Children come back in layout order, top row first.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Taps [control], which opens the feed's filter, and picks its option [which]. */
    private fun filter(main: MainActivity, control: View, which: Int) {
        control.performClick()
        ShadowLooper.idleMainLooper()
        // The assertion pins the dialog's title and its three options in order, so `which` 0 is
        // 全部, 1 is 同城 and 2 is 老乡.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(listOf("筛选", "全部", "同城", "老乡"), StartTest.visibleTexts(dialog.window!!.decorView))
        // `clickOnItem` picks the list item at that index, as a tap on it would.
        shadowOf(dialog).clickOnItem(which)
        ShadowLooper.idleMainLooper()
    }

    /** 晚风's row in 小雨's home feed, tapped: her profile. */
    private fun herProfile(): Activity {
        val main = StartTest.logIn() as MainActivity
        // The row is matched by its first visible text, the nickname; `first` throws if no row has
        // it.
        feed(main).first { StartTest.visibleTexts(it).first() == "晚风" }.performClick()
        // `started` gives the activity the tap launched, and idling lets its profile load post.
        return StartTest.started()!!.also { ShadowLooper.idleMainLooper() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theHomeTabsFilterShowsOnlyTheUsersItLetsThroughAndOneThatLeavesNoneOffersItAgain() {
        // This logs in with a phone number and code instead of the default user, so the filter
        // compares against this user's city.
        val main = StartTest.logIn("13800000005", "5151") as MainActivity // 青山, of 南京
        // The NATIVE graphics mode set on this test lets the screenshot draw real pixels.
        StartTest.save(main.window.decorView, File("target/reach-home.png"))
        filter(main, main.findViewById(R.id.home_entry_filter), 1) // 同城
        assertEquals(listOf("晚风"), feed(main).map { StartTest.visibleTexts(it).first() })
        filter(main, main.findViewById(R.id.home_entry_filter), 2) // 老乡: no one has a home town
        // When the filter lets no one through, the list holds one row with a message and a 筛选
        // control; that control is `tv_filter`, tapped next to reopen the dialog.
        assertEquals(listOf(listOf("老乡暂时没有推荐的人", "筛选")), feed(main).map(StartTest::visibleTexts))
        filter(main, main.findViewById(R.id.tv_filter), 0) // 全部
        // With 全部 the feed shows every user in the table but the logged-in one, hence size − 1.
        assertEquals(Server.state.table("users").size - 1, feed(main).size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fromTheFeedAProfilesNextShowsTheFollowingRecommendedUsersInTurn() {
        // `mapIndexed` gives uids 10021 and 10022. Both are appended to the users table so that
        // they follow the profile's user in the recommended order.
        val after = listOf("远山", "晨露").mapIndexed { i, name -> JSONObject().put("uid", 10021L + i).put("nickName", name).put("gender", 1).put("birthday", "1996-01-01") }
        Server.state.table("users").addAll(after)
        try {
            val page = herProfile()
            assertTrue(StartTest.visibleTexts(page.window.decorView).contains("晚风"))
            StartTest.save(page.window.decorView, File("target/reach-profile.png"))
            for (name in listOf("远山", "晨露")) {
                // Each pass waits past the next button's 500 ms tap guard; without the sleep, the
                // second tap would be ignored.
                Thread.sleep(600) // the button takes one tap in 500 ms
                page.findViewById<View>(R.id.btn_next).performClick()
                ShadowLooper.idleMainLooper()
                val texts = StartTest.visibleTexts(page.window.decorView)
                // The message shows the page's texts if a step lands on the wrong user.
                assertTrue(texts.toString(), name in texts && "晚风" !in texts)
            }
        } finally {
            // The same two objects are removed, which leaves the table as it was for later tests.
            Server.state.table("users").removeAll(after)
        }
    }

    @Test
    fun aLiveUsersProfileShowsTheBadgeWhoseTapEntersHerRoom() {
        // A room owned by uid 10006, with her in seat 1, seat 2 empty and a `live` entry, is what
        // makes her profile show the live badge.
        val room = JSONObject().put("sid", 50021L).put("name", "晚风的房间").put("ownerUid", 10006L)
            .put("seats", JSONArray().put(JSONObject().put("index", 1).put("uid", 10006L)).put(JSONObject().put("index", 2)))
            .put("live", JSONObject().put("uid", 10006L).put("title", "晚风的房间"))
        Server.state.table("rooms").add(room)
        try {
            val page = herProfile()
            val badge = page.findViewById<View>(R.id.tv_living_status)
            // `isShown` is true only if the badge and all its ancestors are visible.
            assertTrue(badge.isShown)
            badge.performClick()
            val entered = StartTest.started() as VoiceRoomActivity
            RoomSeatsTest.settle()
            assertEquals(LinkStatus.LIVING, ZeusRoom.linkStatus.value)
            // Entering puts the logged-in user, uid 10001, into the room's members on the server.
            assertTrue(10001L in Lpfm2.uids(Lpfm2.list(room, "members")))
            RoomSeatsTest.leave(entered)
        } finally {
            Server.state.table("rooms").remove(room)
        }
    }

    @Test
    fun inACallHeartBeatsTheServerLeavesUnansweredReconnectAndOnceAnsweredAgainTheCallGoesOn() {
        // This is a second connection, logged in as the called user 10006, so that the test can
        // accept the call on her behalf.
        val her = LocalRPCService().apply { connect(); login(10006) }
        // The real heartbeat handler is kept so that it can be put back both mid-test and in the
        // finally block.
        val beat = GirgirUserService.functions.getValue("userHeartbeat")
        val links = Server.state.table("links")
        val service = ServiceLocator.find(IVideoChatService::class.java) as VideoChatService
        // Clearing `heartbeatSid` means a later match can only come from a beat sent during this
        // call.
        Server.state.user(10001)!!.remove("heartbeatSid")
        try {
            herProfile().findViewById<View>(R.id.tv_call).performClick()
            val menu = ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup
            ((menu.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).performClick() // 视频通话
            ShadowLooper.idleMainLooper()
            val page = StartTest.started()!!
            // The newest row in the links table is the call just placed.
            val sid = links.last().optLong("sid")
            // The callee accepts through the RPC `accept` function, with a `LinkReq` that carries
            // the call's sid.
            Server.call(her, RPCParam.Builder("videoChat").setFuncName("accept").setProtoData(MessageNano.toByteArray(VideoChat.LinkReq().apply { this.sid = sid })).build())
            ShadowLooper.idleMainLooper()
            val link = service.link!!
            assertEquals(sid, Server.state.user(10001)!!.optLong("heartbeatSid"))
            // From here every beat fails with a 503 `Failure`.
            GirgirUserService.on("userHeartbeat") { throw Server.Failure(503, "no answer") }
            // Each idle advances the clock by one beat period, so each idle sends one beat. Three
            // failures in a row leave the reconnect count at 0.
            repeat(3) { ShadowLooper.idleMainLooper(HeartBeatRepo.BEAT_MS, TimeUnit.MILLISECONDS) }
            assertEquals(0, link.reconnectCount)
            ShadowLooper.idleMainLooper(HeartBeatRepo.BEAT_MS, TimeUnit.MILLISECONDS) // the fourth beat unanswered
            assertEquals(1, link.reconnectCount)
            GirgirUserService.on("userHeartbeat", beat)
            // `heartbeatSid` is cleared again, so the check below shows that beats reach the
            // server once it answers again.
            Server.state.user(10001)!!.remove("heartbeatSid")
            repeat(4) { ShadowLooper.idleMainLooper(HeartBeatRepo.BEAT_MS, TimeUnit.MILLISECONDS) }
            assertEquals(sid, Server.state.user(10001)!!.optLong("heartbeatSid"))
            // The count stays at 1: answered beats trigger no further reconnect, and the call
            // stays live.
            assertEquals(1, link.reconnectCount)
            assertEquals(LinkStatus.LIVING, link.linkStatusData.value)
            assertTrue(!page.isFinishing)
        } finally {
            GirgirUserService.on("userHeartbeat", beat)
            // `link` may already be null here, hence the safe call.
            service.link?.stopChat(true)
            ShadowLooper.idleMainLooper()
            her.logout()
            links.clear()
        }
    }

    /**
     * This searches depth-first for the first `EditText` under the view, returning null if there
     * is none.
     */
    private fun field(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { field(group.getChildAt(it)) } }

    /** Types [password] into the room page's password dialog and confirms it. */
    private fun answer(password: String) {
        // The password dialog is shown asynchronously, so the test waits for a showing androidx
        // `AlertDialog` before reading it.
        ChatTest.waitUntil { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }
        field(dialog.window!!.decorView)!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        RoomSeatsTest.settle()
    }

    @Test
    fun aLockedRoomInTheListAsksItsPasswordRefusesAWrongOneAndTheRightOneEnters() {
        // `roomTab` logs in and opens the room tab; `tapRoom` opens room 50002 from its list.
        val main = RoomSeatsTest.roomTab()
        val refused = RoomSeatsTest.tapRoom(main, 50002)
        answer("0000")
        assertEquals("房间密码错误", ShadowToast.getTextOfLatestToast())
        // After a wrong password, the room page finishes itself.
        assertTrue(refused.isFinishing)
        RoomSeatsTest.leave(refused)
        // A second tap opens a new room page, since the refused one has finished.
        val room = RoomSeatsTest.tapRoom(main, 50002)
        answer("1234")
        assertEquals(LinkStatus.LIVING, ZeusRoom.linkStatus.value)
        // `Lpfm2.room(50002)` is the server's row for the room; entering adds uid 10001 to its
        // members.
        assertTrue(10001L in Lpfm2.uids(Lpfm2.list(Lpfm2.room(50002), "members")))
        RoomSeatsTest.leave(room)
    }

    @Test
    fun anUncertifiedUsersStartOpensTheCertificationAndOnceCertifiedHeGoesLive() {
        // Dropping `identificationStatus` makes uid 10002 uncertified; the finally block sets it
        // back to 1.
        val he = Server.state.user(10002)!!.apply { remove("identificationStatus") }
        // Granting both permissions up front keeps the start from stopping at a system permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        try {
            // This logs in as uid 10002, whose room tab's live entry opens the voice room's
            // prepare page.
            RoomSeatsTest.roomTab("13800000002", "1357").findViewById<View>(R.id.match_room_live).performClick()
            val room = (StartTest.started() as VoiceRoomActivity).also { RoomSeatsTest.settle() }
            fun start() {
                room.findViewById<View>(R.id.room_prepare_start).performClick()
                RoomSeatsTest.settle()
                // The permission tips dialog may not appear, so its confirm is tapped only when it
                // is present.
                StartTest.dialogView(room, "CommonDialog")?.findViewById<View>(R.id.tv_confirm)?.performClick() // the permission tips
                RoomSeatsTest.settle()
            }
            // The title is set before the first start so that the later assertion shows it
            // reaching the server's `live` entry.
            room.findViewById<EditText>(R.id.room_prepare_title).setText("今晚聊聊")
            start()
            val dialog = StartTest.dialogView(room, "NoLivePermissionDialog")!!
            assertTrue("开播前请先完成实名认证" in StartTest.visibleTexts(dialog))
            dialog.findViewById<View>(R.id.tv_confirm).performClick()
            val face = StartTest.started() as FaceIdentifyActivity
            fun tap() = face.requireViewById<View>(R.id.tv_face_action).performClick().also { ShadowLooper.idleMainLooper() }
            tap() // hands the capture in
            // Setting `state` to 3 on the server's record is what the next taps read as the
            // capture being passed.
            Server.state.table("faceIdentify").single { it.optLong("uid") == 10002L }.put("state", 3) // the reviewer passes it
            tap()
            // After these taps the page must be finishing, with still no `live` entry on the room:
            // certifying alone does not start the broadcast.
            tap()
            assertTrue(face.isFinishing && !Lpfm2.room(50002).has("live"))
            start()
            assertEquals("今晚聊聊", Lpfm2.room(50002).getJSONObject("live").optString("title"))
            assertEquals(LinkStatus.LIVING, ZeusRoom.linkStatus.value)
            RoomSeatsTest.leave(room)
        } finally {
            // This restores the user, the `faceIdentify` rows and the room as other tests expect
            // them.
            he.put("identificationStatus", 1)
            Server.state.table("faceIdentify").removeAll { it.optLong("uid") == 10002L }
            Lpfm2.room(50002).remove("live")
        }
    }
}
