/*
 * Enters voice rooms through IMediaCenter.enterRoom as user 10001 and checks the join, passwords,
 * refusals, the mic button, seats, invites, the activity banner, the more sheet, gift panels and
 * video-room beauty and camera states. Each test starts with enter, which logs in and waits for
 * the join reply. It then compares the server's room data from Lpfm2 with the client state in
 * ZeusRoom and ThunderManager and with the page's views. Server data outlives a test, so
 * expectations are read from Lpfm2 at run time, and any seat or room field a test changes is reset
 * before it ends. Repeated taps first sleep past the button's 500 ms guard.
 */
package com.duowan.voice.room

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.store.IMediaStore
import com.dorvarex.girgir.videobeauty.beauty.BeautyPanelFragment
import com.duowan.voice.room.banner.view.ActivityBannerView
import com.duowan.voice.room.bottom.BottomBtnComponent
import com.duowan.voice.room.roomlink.seat.SeatListView
import com.duowan.voice.room.roomlink.seat.SeatView
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.IMediaCenter
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.zeus.ThunderManager
import com.duowan.voice.zeus.ZeusRoom
import com.duowan.voice.zeus.ZeusSession
import com.google.protobuf.nano.MessageNano
import com.zalsaza.gpuimagefilter.filter.FilterCenter
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.Lpfm2
import server.Lpfm2InterconnectService
import server.Server
import service.ServiceLocator
import java.util.concurrent.TimeUnit

/** Entering voice rooms the way the app's entries do (IMediaCenter.enterRoom), as user 10001. */
@RunWith(RobolectricTestRunner::class)
class VoiceRoomTest {

    @After
    fun end() {
        // Runs after every test, whether it passed or failed.
        StartTest.endConnection()
    }

    /** Logs in, enters [sid] and gives the room page once its join has been answered. */
    private fun enter(sid: Long): VoiceRoomActivity {
        val main = StartTest.logIn()
        // The "1" argument is passed as given, with the room's sid.
        ServiceLocator.get(IMediaCenter::class.java)!!.enterRoom(main, "1", sid)
        val room = StartTest.started() as VoiceRoomActivity
        // Waits for the join to be answered before the page is returned.
        settle()
        return room
    }

    private fun settle() = repeat(3) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

    @Test
    fun aUserEntersARoomAndSeesItsSeatsAndTheMicBar() {
        val room = enter(50001)
        // After a join is answered, the link status is LIVING.
        assertEquals(LinkStatus.LIVING, ZeusRoom.linkStatus.value)
        // The media store now holds the entered room's sid.
        assertEquals(50001L, ServiceLocator.get(IMediaStore::class.java)!!.roomSid)
        // The seats as the server holds them (earlier tests may have moved people).
        val seats = Lpfm2.seats(Lpfm2.room(50001)).map { it.optLong("uid") }
        // The client's mic streams match the server's seats in order: each stream maps to its
        // user's uid, or to 0 when it has no user.
        assertEquals(seats, ZeusRoom.micStreamInfos.map { it.user?.uid ?: 0L })
        // The client reports 10001 on mic only when the server has him in a seat.
        assertEquals(10001L in seats, ZeusRoom.isUidOnMic(10001))
        // single fails if the bottom bar fragment is missing or present twice.
        val bottom = room.supportFragmentManager.fragments.filterIsInstance<BottomBtnComponent>().single()
        assertEquals(View.VISIBLE, bottom.containerView!!.visibility)
        // The mic button shows only to a user on a seat.
        assertEquals(if (10001L in seats) View.VISIBLE else View.GONE,
            bottom.findContainerView(com.duowan.voice.videochat.R.id.tv_operate_mic)!!.visibility)
    }

    @Test
    fun aLockedRoomAsksForItsPasswordAndRefusesAWrongOne() {
        // Room 50002 is locked, so the latest dialog is its password prompt.
        val room = enter(50002)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The prompt's first EditText is its password field.
        passwordField(dialog.window!!.decorView)!!.setText("0000")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // A wrong password shows this toast.
        assertEquals("房间密码错误", ShadowToast.getTextOfLatestToast())
        // A wrong password also closes the page.
        assertTrue(room.isFinishing)
    }

    @Test
    fun theRightPasswordLetsTheUserIn() {
        // The same locked room, entered this time with the accepted password.
        enter(50002)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        passwordField(dialog.window!!.decorView)!!.setText("1234")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(LinkStatus.LIVING, ZeusRoom.linkStatus.value)
        // Room 50002 has 10002 on its first seat and leaves its second seat empty.
        assertEquals(listOf(10002L, 0L), ZeusRoom.micStreamInfos.map { it.user?.uid ?: 0L })
    }

    @Test
    fun aBlockedUserIsRefused() {
        // Room 50004 refuses 10001 with a toast and closes the page.
        val room = enter(50004)
        assertEquals("你已被禁止进入该房间", ShadowToast.getTextOfLatestToast())
        assertTrue(room.isFinishing)
    }

    private fun micButton(room: VoiceRoomActivity) = room.findViewById<View>(com.duowan.voice.videochat.R.id.tv_operate_mic)

    /**
     * Returns null when the user has no seat in that room.
     */
    private fun seatOf(sid: Long, uid: Long) = Lpfm2.seatOf(Lpfm2.room(sid), uid)

    @Test
    fun theMicButtonTogglesTheUsersOwnMic() {
        // In room 50005, 10001 is seated with audio.
        val room = enter(50005)
        // The first tap mutes him: the seat's media type becomes none and the engine stops local
        // audio.
        micButton(room).performClick()
        settle()
        assertEquals(Lpfm2ClientLiveroom.MT_NONE, seatOf(50005, 10001)!!.optInt("mediaType"))
        assertTrue(ThunderManager.engine!!.localAudioStopped)
        Thread.sleep(600) // the button takes one tap in 500 ms
        micButton(room).performClick()
        settle()
        // The second tap restores audio only. Video stays stopped in a voice room.
        assertEquals(Lpfm2ClientLiveroom.MT_AUD, seatOf(50005, 10001)!!.optInt("mediaType"))
        assertFalse(ThunderManager.engine!!.localAudioStopped)
        assertTrue(ThunderManager.engine!!.localVideoStopped)
    }

    @Test
    fun aUserWhoseMicTheOwnerBannedIsToldSo() {
        // In room 50006, the owner has banned his mic, so the tap only shows a toast and the seat
        // keeps audio.
        val room = enter(50006)
        micButton(room).performClick()
        settle()
        assertEquals("你已被房主禁麦", ShadowToast.getTextOfLatestToast())
        assertEquals(Lpfm2ClientLiveroom.MT_AUD, seatOf(50006, 10001)!!.optInt("mediaType"))
    }

    @Test
    fun leavingTheRoomEndsTheUsersStreamAndSeat() {
        val room = enter(50007)
        // The entry joined the media room.
        assertTrue(ThunderManager.hasJoinRoom())
        room.finish()
        StartTest.controller(room).pause().stop().destroy()
        settle()
        // Leaving frees his seat on the server, leaves the media room and resets the session's sid
        // to 0.
        assertNull(seatOf(50007, 10001))
        assertFalse(ThunderManager.hasJoinRoom())
        assertEquals(0L, ZeusSession.sid)
    }

    /**
     * The room used by the seat, invite, banner, member and video tests. Each of them leaves it as
     * it found it.
     */
    private val ROOM = 50008L

    /** The user leaves the room page (and so the room). */
    private fun leave(room: VoiceRoomActivity) {
        room.finish()
        StartTest.controller(room).pause().stop().destroy()
        settle()
    }

    /**
     * The seat views are in seat order, so seat index n is at list position n - 1.
     */
    private fun seatViews(room: VoiceRoomActivity) = room.findViewById<SeatListView>(R.id.seatListView).getSeatViewList()

    private fun nickname(seat: SeatView) = seat.findViewById<TextView>(R.id.tv_nickname).text.toString()

    /** What each seat view shows: its user's nickname, or "N号麦" for an empty seat. */
    private fun shown(room: VoiceRoomActivity) = seatViews(room).take(Lpfm2.seats(Lpfm2.room(ROOM)).size).map(::nickname)

    /**
     * Builds the server's expected labels: a seat's user's nickname from the users table, or its
     * index with 号麦 when no user matches. For example, seat 4 with uid 0 gives 4号麦.
     */
    private fun serverSeats() = Lpfm2.seats(Lpfm2.room(ROOM)).map { seat ->
        Server.state.table("users").firstOrNull { it.optLong("uid") == seat.optLong("uid") }?.optString("nickName") ?: "${seat.optInt("index")}号麦"
    }

    /**
     * Accepts the latest dialog and lets its reply arrive.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun theSeatGridShowsWhoSitsWhereAndFollowsTakingAndLeavingASeat() {
        val room = enter(ROOM)
        // Before any change, the client shows the same occupants as the server.
        assertEquals(serverSeats(), shown(room))
        // Tapping an empty seat offers it; confirming takes it.
        val free = Lpfm2.seats(Lpfm2.room(ROOM)).first { it.optLong("uid") == 0L }.optInt("index")
        // The seat with index free is at list position free - 1. For example, index 3 is the third
        // view.
        seatViews(room)[free - 1].findViewById<View>(R.id.rl_root).performClick()
        settle()
        confirm()
        // Confirming seats 10001 on exactly the seat he tapped.
        assertEquals(free, seatOf(ROOM, 10001)!!.optInt("index"))
        // The tapped seat now shows 10001's own nickname.
        assertEquals("小雨", nickname(seatViews(room)[free - 1]))
        // Another member takes a seat: the room's push shows them.
        Lpfm2.room(ROOM).let { Lpfm2.takeSeat(it, 10002, null); Lpfm2.pushRoomInfo(it) }
        // The server's push reaches the page, which then shows 10002 in a seat as well.
        settle()
        assertEquals(serverSeats(), shown(room))
        // The apply button of a seated user leaves the seat after asking.
        room.findViewById<View>(R.id.ll_apply_link).performClick()
        settle()
        confirm()
        // After he confirms, the server no longer has 10001 in a seat.
        assertNull(seatOf(ROOM, 10001))
        // His old seat shows its number label again.
        assertEquals("${free}号麦", nickname(seatViews(room)[free - 1]))
        // Frees 10002's seat so later tests find it empty. !! fails if he is no longer seated.
        Lpfm2.seatOf(Lpfm2.room(ROOM), 10002)!!.put("uid", 0)
        leave(room)
    }

    /** The owner (10003) invites 10001 to a seat, as the server's inviteInterconnect does. */
    private fun invite() {
        val req = Lpfm2ClientInterconnect.InviteInterconnectReq().apply { topSid = ROOM; targetUid = 10001 }
        // Calls the server's handler directly as user 10003, with empty headers and the request's
        // bytes. The invite dialog answered next comes from this call.
        Lpfm2InterconnectService.functions.getValue("inviteInterconnect")(Server.Call(10003, emptyMap(), MessageNano.toByteArray(req)))
        settle()
    }

    @Test
    fun anInvitedUserRefusesOrTakesTheSeat() {
        val room = enter(ROOM)
        invite()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        // Refusing leaves 10001 without a seat.
        assertNull(seatOf(ROOM, 10001))
        // A second invite is sent and accepted this time.
        invite()
        confirm()
        // Looks up which seat the server gave him, then checks that this seat view shows his name.
        val index = seatOf(ROOM, 10001)!!.optInt("index")
        assertEquals("小雨", nickname(seatViews(room)[index - 1]))
        leave(room)
    }

    @Test
    fun theActivityBannerShowsWhileLiveAndOpensItsDetail() {
        val room = enter(ROOM)
        val banner = room.findViewById<ActivityBannerView>(R.id.ab_banner)
        // The banner shows while the room is live.
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("https://page.example/act/7/banner", banner.getActivityBannerUrl())
        // The page asks for an activity's detail, as its script does.
        banner.invoke("openActDetail", "{\"activityId\":7}", null)
        // Sleeps in real time so work that runs off the main looper can finish before settle
        // delivers what it posted.
        Thread.sleep(300)
        settle()
        // The detail dialog shows the activity's name among its visible texts.
        assertTrue("周末派对季" in StartTest.visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView))
        leave(room)
    }

    /** Opens the more sheet and taps [item]. */
    private fun more(room: VoiceRoomActivity, item: String) {
        Thread.sleep(600) // the button takes one tap in 500 ms
        room.findViewById<View>(R.id.tv_more_option).performClick()
        settle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Clicks the first sheet item equal to item. first throws if the sheet does not offer it,
        // which fails the test.
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it) == item })
        settle()
    }

    /** Types [texts] into the latest dialog's fields and confirms it. */
    private fun fill(vararg texts: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // zip pairs the texts with the fields in layout order and stops at the shorter list. Extra
        // fields stay empty and extra texts are dropped.
        texts.zip(fields(dialog.window!!.decorView)).forEach { (text, field) -> field.setText(text) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Thread.sleep(300)
        settle()
    }

    @Test
    fun theOwnersMoreSheetSetsTheRoomsNoticeLocksItAndMutesIt() {
        // Room 50001 is owned by 10001, so its more button is shown.
        val room = enter(50001)
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.tv_more_option).visibility)
        more(room, "房间设置")
        Thread.sleep(300)
        settle()
        // The settings dialog takes the room name first, then the notice.
        fill("周末聊天室", "今晚八点开唱")
        // The notice is already stored on the server, although the toast says it awaits review.
        assertEquals("今晚八点开唱", Lpfm2.room(50001).optString("notice"))
        assertEquals("公告已提交审核", ShadowToast.getTextOfLatestToast())
        more(room, "上锁房间")
        fill("8888")
        // Locking the room saves the typed password on the server.
        assertEquals("8888", Lpfm2.room(50001).optString("password"))
        more(room, "关闭声音")
        // Muting the room makes the engine stop remote audio.
        assertTrue(ThunderManager.engine!!.remoteAudioStopped)
        assertEquals("已关闭房间声音", ShadowToast.getTextOfLatestToast())
        // Removes the password so later entries to 50001 are not asked for one.
        Lpfm2.room(50001).remove("password")
        leave(room)
    }

    @Test
    fun aMemberOnlyGetsTheMicOptions() {
        val room = enter(ROOM)
        // Not seated: the sheet's button is hidden; once seated it offers leaving.
        assertEquals(View.GONE, room.findViewById<View>(R.id.tv_more_option).visibility)
        val free = Lpfm2.seats(Lpfm2.room(ROOM)).first { it.optLong("uid") == 0L }.optInt("index")
        seatViews(room)[free - 1].findViewById<View>(R.id.rl_root).performClick()
        settle()
        confirm()
        // Once he is seated, the sheet is shown, and its leave item frees the seat.
        more(room, "下麦")
        assertNull(seatOf(ROOM, 10001))
        leave(room)
    }

    @Test
    fun aSeatsGiftOpensThePanelWithTheBalanceAndTheSeatedUsers() {
        val room = enter(ROOM)
        // The first seat view that has a user.
        val seat = seatViews(room).first { it.userInfo != null }
        // Calls the seat's gift callback directly, with that seat's user, instead of tapping.
        seat.onSeatClickListener!!.onGiftClick(seat.userInfo)
        val panel = StartTest.dialogView(room, "GiftBarDialog")!!
        // Reads 10001's balance from the server. first throws if he has no balance row.
        val coins = Server.state.table("balances").first { it.optLong("uid") == 10001L }.optLong("coins")
        assertEquals("$coins", panel.findViewById<TextView>(com.dorvarex.girgir.revenue.R.id.tv_diamond_count).text)
        // A measure spec of 0 means unspecified size. The list is then laid out at 1000 by 1000 so
        // its rows exist as children.
        val users = panel.findViewById<androidx.recyclerview.widget.RecyclerView>(com.dorvarex.girgir.revenue.R.id.rv_mic_users)
            .also { it.measure(0, 0); it.layout(0, 0, 1000, 1000) }
        // The panel lists only the seated users. Labels ending in 号麦 are empty seats and are
        // filtered out.
        assertEquals(serverSeats().filter { !it.endsWith("号麦") },
            (0 until users.childCount).map { users.getChildAt(it).findViewById<TextView>(com.dorvarex.girgir.revenue.R.id.tv_name).text.toString() })
        leave(room)
    }

    @Test
    fun onASeatTheGiftPanelOffersTheReceivedGiftRecord() {
        val room = enter(50005) // 10001 sits on its 2nd seat
        val seat = seatViews(room).first { it.userInfo?.uid == 10002L }
        seat.onSeatClickListener!!.onGiftClick(seat.userInfo)
        val record = StartTest.dialogView(room, "GiftBarDialog")!!.findViewById<TextView>(com.dorvarex.girgir.revenue.R.id.tv_gift_record)
        // The record entry is shown on a seated user's panel, with its label. Both facts are
        // compared as one pair.
        assertEquals(true to "收礼记录", record.isShown to record.text.toString())
        record.performClick()
        // Tapping it starts a page whose data string is the receipt record address.
        assertEquals("https://web.example/gift/receipt-record", shadowOf(room).nextStartedActivity.dataString)
        leave(room)
    }

    /** Runs [block] in ROOM made a video room, with 10001 seated on a free seat. */
    private fun seatedInAVideoRoom(block: (VoiceRoomActivity) -> Unit) {
        Lpfm2.room(ROOM).put("live", org.json.JSONObject().put("uid", 10003).put("liveBzType", 2)) // a video room
        try {
            val room = enter(ROOM)
            val free = Lpfm2.seats(Lpfm2.room(ROOM)).first { it.optLong("uid") == 0L }.optInt("index")
            seatViews(room)[free - 1].findViewById<View>(R.id.rl_root).performClick()
            settle()
            confirm()
            block(room)
        } finally {
            // Removed in finally so the room goes back to a voice room even if the block fails.
            Lpfm2.room(ROOM).remove("live")
        }
    }

    /** more -> 美颜 -> 美颜设置: gives the beauty panel's level rows. */
    private fun beautyPanel(room: VoiceRoomActivity): android.widget.LinearLayout {
        more(room, "美颜")
        (ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0).performClick()
        settle()
        // The panel's root is a LinearLayout whose child n is the row for level n.
        return room.supportFragmentManager.findFragmentByTag(BeautyPanelFragment.TAG)!!.requireView() as android.widget.LinearLayout
    }

    @Test
    fun aSeatedUserSetsTheBeautyLevelInAVideoRoomAndItIsKept() = seatedInAVideoRoom { room ->
        beautyPanel(room).getChildAt(3).performClick()
        // single fails unless exactly one filter under the beauty key has the beauty type.
        val filter = FilterCenter.getInstance().getFilterList(BeautyPanelFragment.FILTER_KEY).single { it.type == BeautyPanelFragment.BEAUTY_TYPE }
        // Tapping row 3 sets the filter config to level 3.
        assertEquals("{\"level\":3}", filter.params.values.single().config)
        (room.supportFragmentManager.findFragmentByTag(BeautyPanelFragment.TAG) as BeautyPanelFragment).dismiss()
        // Reopening the panel reads the kept level back.
        val rows = beautyPanel(room)
        // Only row 3 is selected.
        assertEquals(listOf(3), (0 until rows.childCount).filter { rows.getChildAt(it).isSelected })
        // Only row 3 has a non-zero background colour. The cast fails for a background that is not
        // a ColorDrawable.
        assertEquals(listOf(3), (0 until rows.childCount).filter { (rows.getChildAt(it).background as ColorDrawable).color != 0 })
        rows.getChildAt(1).performClick()
        // Tapping row 1 moves the selection at once.
        assertEquals(listOf(1), (0 until rows.childCount).filter { rows.getChildAt(it).isSelected })
        leave(room)
    }

    @Test
    fun inAVideoRoomTheMicButtonAndAMuteLeaveTheUsersCameraOn() = seatedInAVideoRoom { room ->
        more(room, "摄像头")
        // Turning the camera on sets the seat's media type to audio and video.
        assertEquals(Lpfm2ClientLiveroom.MT_AV, seatOf(ROOM, 10001)!!.optInt("mediaType"))
        micButton(room).performClick()
        settle()
        // In a video room, the mic tap removes audio only and leaves video.
        assertEquals(Lpfm2ClientLiveroom.MT_VIDEO, seatOf(ROOM, 10001)!!.optInt("mediaType"))
        Thread.sleep(600) // the button takes one tap in 500 ms
        micButton(room).performClick()
        settle()
        // The second tap, past the guard, brings back audio and video.
        assertEquals(Lpfm2ClientLiveroom.MT_AV, seatOf(ROOM, 10001)!!.optInt("mediaType"))
        // Muted by a manager, the seat stops its audio and keeps its video.
        seatOf(ROOM, 10001)!!.put("silenced", 1)
        // Pushes the silenced seat to the client.
        Lpfm2.pushRoomInfo(Lpfm2.room(ROOM))
        settle()
        // The engine stops local audio and keeps local video running.
        assertEquals(true to false, ThunderManager.engine!!.localAudioStopped to ThunderManager.engine!!.localVideoStopped)
        seatOf(ROOM, 10001)!!.remove("silenced")
        leave(room)
    }

    /** The password field of the room's dialog. */
    private fun passwordField(view: View): EditText? = fields(view).firstOrNull()

    /**
     * Collects EditTexts depth first, in child order. Any other kind of view adds none.
     */
    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }
}
