/*
 * Drives the voice room page through Robolectric with real touch events and clicks, and checks the
 * seats, the gift panel, the chat and profile openings, the more sheet, refused entries and the
 * beauty level a preview starts with. Each test logs in and opens the room tab with roomTab, opens
 * a room with tapRoom and closes it with leave. These companion helpers are not private. Server
 * data in Server.state and the Lpfm2 rooms outlives a test, so any test that seats a user or adds
 * a punishment undoes it in a finally block. settle runs the main looper after each action so
 * posted work and server replies arrive before the assertions.
 */
package com.duowan.voice.room

import android.Manifest
import android.app.Activity
import android.content.ContextWrapper
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.framework.widget.tab.TabContainer
import com.dorvarex.girgir.home.MainActivity
import com.dorvarex.girgir.im.ui.chat.ChatActivity
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.profile.ProfileActivity
import com.dorvarex.girgir.revenue.gift.giftbar.GiftBarDialog
import com.dorvarex.girgir.videobeauty.beauty.BeautyPanelFragment
import com.dorvarex.girgir.videobeauty.repository.ArStickerDataManager
import com.duowan.voice.room.roomlink.seat.SeatListView
import com.duowan.voice.room.roomlink.seat.SeatView
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.zeus.ZeusRoom
import com.zalsaza.gpuimagefilter.filter.FilterCenter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.Lpfm2
import server.Server
import service.ServiceLocator
import java.io.File
import java.util.concurrent.TimeUnit

/** The room page's seats (a tap, 送礼 and 搭讪), its more button, a refusal at the door and the beauty filter at a preview's start, by taps from the room tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RoomSeatsTest {
    /** 青山 and 晚风, two users who log in with their phone and code. */
    private val users = listOf(JSONObject().put("uid", 10011).put("nickName", "青山").put("phone", "13800000011").put("smsCode", "1111"),
        JSONObject().put("uid", 10012).put("nickName", "晚风").put("phone", "13800000012").put("smsCode", "2222"))

    @Before
    fun begin() {
        // Runs before every test and adds both users with the extra profile fields. put changes
        // the shared JSONObjects in place, so end() can remove these same instances.
        users.forEach { Server.state.table("users").add(it.put("gender", 1).put("birthday", "1998-05-01").put("avatarUrl", "https://img.example/a/${it.optLong("uid")}.jpg")) }
    }

    @After
    fun end() {
        // JSONObject has no value equality, so removeAll only matches the instances added in
        // begin.
        Server.state.table("users").removeAll(users)
        StartTest.endConnection()
    }

    /** A finger's tap where [view] is on the screen (720x1280), through the page's window. */
    private fun tap(view: View) {
        // getLocationInWindow fills the array with the view's left and top edges in window pixels.
        val at = IntArray(2).also(view::getLocationInWindow)
        // The check rejects a view that is hidden, has zero height or sticks out of the 1280-pixel
        // window, because a touch there could land on another view. For example, a view at y=1250
        // with height 60 ends at 1310 and fails. The message gives the view and its location.
        assertTrue("$view at ${at.toList()}", view.isShown && at[1] >= 0 && at[1] + view.height <= 1280 && view.height > 0)
        // Aims at the view's centre: a 200x80 view at (100, 400) is tapped at (200, 440).
        val (x, y) = at[0] + view.width / 2f to at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        // The touch goes through the root view, so normal hit testing picks the receiver and an
        // overlapping view would take it. The down and the up are 50 ms apart, which makes a short
        // tap and not a long press.
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Lets the click handler's posted work and any replies run before the caller asserts.
        settle()
    }

    /**
     * Reads the seat's nickname label as shown, which is either a user's name or the empty seat's
     * own text.
     */
    private fun nickname(seat: SeatView) = seat.findViewById<TextView>(R.id.tv_nickname).text.toString()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aMemberSeesTheSeatedUsersAndTheEmptySeatsAndTapsThem() {
        // Seats user 10002 in room 50003 on the server before the room opens. It keeps the owner's
        // uid so the first seat's expected name can be read from the users table.
        val owner = Lpfm2.room(50003).let { Lpfm2.takeSeat(it, 10002, null); it.optLong("ownerUid") }
        try {
            val room = tapRoom(roomTab(), 50003)
            val seats = room.findViewById<SeatListView>(R.id.seatListView).getSeatViewList()
            // The test runs in native graphics mode, so the saved screenshot has drawn pixels.
            StartTest.save(room.window.decorView, File("target/room-seats.png"))
            // The expected labels are the owner's nickname, then the literal name for the seated
            // 10002, then each remaining seat's number with 号麦. With 8 seats, for example, that
            // runs from 3号麦 to 8号麦.
            assertEquals(listOf(Server.state.user(owner)!!.optString("nickName"), "阿杰") + (3..seats.size).map { "${it}号麦" }, seats.map(::nickname))
            // An empty seat offers itself.
            tap(seats[2])
            (ShadowDialog.getLatestDialog() as AlertDialog).let { assertTrue(it.isShowing); it.dismiss() }
            // The seated user's gift entry: the panel for him; one 礼物 sent reaches the server.
            tap(seats[1].findViewById(R.id.iv_seat_gift))
            // dialogView looks up the gift panel by its fragment tag, and !! fails the test if the
            // panel did not open.
            val panel = StartTest.dialogView(room, "GiftBarDialog")!!
            val receivers = panel.findViewById<RecyclerView>(com.dorvarex.girgir.revenue.R.id.rv_mic_users)
            // Only the second receiver is preselected, which matches the seat whose gift icon was
            // tapped.
            assertEquals(listOf(false, true), (0 until receivers.childCount).map { receivers.getChildAt(it).isSelected })
            // The panel lists the two seated users in seat order. Hidden name labels are dropped
            // before the comparison.
            assertEquals(seats.take(2).map(::nickname), (0 until receivers.childCount).map { receivers.getChildAt(it).findViewById<TextView>(com.dorvarex.girgir.revenue.R.id.tv_name) }
                .filter { it.isShown }.map { it.text.toString() })
            panel.findViewById<View>(com.dorvarex.girgir.revenue.R.id.tv_gift).performClick()
            // The first page of the pager is a RecyclerView of gifts. It is measured and laid out
            // by hand so it has a child to click.
            val pager = panel.findViewById<ViewPager>(com.dorvarex.girgir.revenue.R.id.vp_gift_pop)
            ((pager.adapter as GiftBarDialog.Companion.GiftPagerAdapter).mlistFragment[0].view as RecyclerView)
                .also { it.measure(0, 0); it.layout(0, 0, 1000, 1000) }.getChildAt(0).performClick()
            // The count picker shows a ListView in a popup window. Clicking its item 0 picks the
            // count that the server record below must hold as 1.
            panel.findViewById<View>(com.dorvarex.girgir.revenue.R.id.ll_send_count).performClick()
            (shadowOf(room.application).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
            panel.findViewById<View>(com.dorvarex.girgir.revenue.R.id.tv_send).performClick()
            settle()
            // The last gift record must go from the logged-in 10001 to the seated 10002 with count
            // 1. optLong reads a missing field as 0, which also fails.
            assertEquals(listOf(10001L, 10002L, 1L), Server.state.table("giftRecords").last().let { r -> listOf("uid", "toUid", "count").map { r.optLong(it) } })
            (room.supportFragmentManager.findFragmentByTag("GiftBarDialog") as? GiftBarDialog)?.dismiss()
            // Lets the dismissal finish before the next tap on the seat.
            settle()
            // A tap on him opens his card.
            tap(seats[1])
            // The profile page must receive the tapped user's uid as its KEY_UID extra. The
            // default 0 means a missing extra also fails.
            assertEquals(10002L, (StartTest.started() as ProfileActivity).intent.getLongExtra("KEY_UID", 0L))
            leave(room)
        } finally {
            // Empties the seat by setting its uid to 0, the value these tests treat as an empty
            // seat. The ?. skips this if 10002 is no longer seated.
            Lpfm2.seatOf(Lpfm2.room(50003), 10002)?.put("uid", 0)
        }
    }

    @Test
    fun aTapOnASeatedUsersAccostOpensTheChatWithHim() {
        // The second seat must hold 10002 before the room opens, so the accost icon belongs to
        // him.
        Lpfm2.takeSeat(Lpfm2.room(50003), 10002, null)
        try {
            val room = tapRoom(roomTab(), 50003)
            // Seat index 1 is the second seat, where 10002 was placed.
            tap(room.findViewById<SeatListView>(R.id.seatListView).getSeatViewList()[1].findViewById(R.id.iv_seat_accost))
            // The chat page must receive his uid under UID_KEY.
            assertEquals(10002L, (StartTest.started() as ChatActivity).intent.getLongExtra(ChatActivity.UID_KEY, 0L))
            leave(room)
        } finally {
            Lpfm2.seatOf(Lpfm2.room(50003), 10002)?.put("uid", 0)
        }
    }

    /**
     * Samples the bitmap's pixel at half its width and one sixth of its height. The cast fails if
     * the drawable is not a BitmapDrawable.
     */
    private fun colour(drawable: Drawable?) = (drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 6) }

    @Test
    fun theMoreButtonShowsItsOwnWordAndOpensTheSheet() {
        val room = tapRoom(roomTab(), 50001) // 小雨's own room, where she sits on the owner's seat
        val more = room.findViewById<View>(R.id.tv_more_option)
        // At the sample point, the more button's background must differ in colour from the seat
        // icon, so the button does not show the seat image.
        assertNotEquals(colour(room.getDrawable(R.drawable.ic_seat)), colour(more.background))
        tap(more)
        val sheet = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // When the check fails, its message lists every item on the sheet.
        assertTrue((0 until sheet.adapter.count).map { sheet.adapter.getItem(it) }.toString(), (0 until sheet.adapter.count).any { sheet.adapter.getItem(it) == "关闭声音" })
        leave(room)
    }

    /** Taps [sid] and is refused: one notice on the room page, with [texts], holds it until its button; then the room list, and the server has no new member. */
    private fun refused(main: MainActivity, sid: Long, vararg texts: String) {
        val room = tapRoom(main, sid)
        // Keeps only the dialogs that are showing and whose context, followed down through
        // ContextWrapper base contexts, is this room page. Dialogs from earlier pages stay in
        // ShadowDialog's list, so they must be filtered out. The sequence ends when the base
        // context is not a ContextWrapper.
        val shown = ShadowDialog.getShownDialogs().filter { dialog ->
            dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === room }
        }
        // Exactly one notice may belong to the page.
        assertEquals(1, shown.size)
        // The notice's first visible texts must be the given ones, in order. Later texts, such as
        // its button, are not compared.
        assertEquals(texts.toList(), StartTest.visibleTexts(shown[0].window!!.decorView).take(texts.size))
        // The page stays open while the notice is showing.
        assertTrue(!room.isFinishing)
        (shown[0] as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Only the notice's confirm button finishes the page.
        assertTrue(room.isFinishing)
        StartTest.controller(room).pause().stop().destroy() // as the system ends a finished page
        // The main page is back on its room tab.
        assertEquals(FragmentTab.ROOM, main.currentTab)
        // The refused user 10011 did not become a member. This helper therefore expects 10011 to
        // be the user who is logged in.
        assertTrue(10011L !in Lpfm2.uids(Lpfm2.list(Lpfm2.room(sid), "members")))
    }

    @Test
    fun aRefusedUserReadsTheNoticeBeforeThePageClosesAndOneWithNoBarEnters() {
        // Bans 10011 for 7,200,000 ms, which is two hours from now, with the notice text the page
        // must show.
        val ban = JSONObject().put("uid", 10011).put("type", 0).put("content", "你因违规被禁止进入房间2小时").put("endTime", System.currentTimeMillis() + 7_200_000)
        Server.state.table("punishments").add(ban)
        // Gives room 50008 an entry requirement whose title and content the refusal notice must
        // show as its first two texts.
        Lpfm2.room(50008).put("requirement", JSONObject().put("levelType", "1").put("level", 5).put("title", "进房门槛").put("content", "财富等级5级以上才能进入"))
        try {
            // Logs in as the first of the two users added in begin.
            val main = roomTab("13800000011", "1111")
            refused(main, 50003, "你因违规被禁止进入房间2小时")
            // The ban is removed before the second attempt, so the level requirement is the only
            // reason 50008 refuses him. The final entry into 50003 then succeeds.
            Server.state.table("punishments").remove(ban)
            refused(main, 50008, "进房门槛", "财富等级5级以上才能进入")
            val room = tapRoom(main, 50003)
            assertEquals(LinkStatus.LIVING, ZeusRoom.linkStatus.value)
            // After the ban is lifted, the user is on the server's member list of 50003.
            assertTrue(10011L in Lpfm2.uids(Lpfm2.list(Lpfm2.room(50003), "members")))
            leave(room)
        } finally {
            // The removal is repeated in finally so that a failed assertion cannot leave the ban
            // for other tests.
            Server.state.table("punishments").remove(ban)
            Lpfm2.room(50008).remove("requirement")
        }
    }

    /** The room tab's 开播: the prepare page. */
    private fun prepare(main: MainActivity): VoiceRoomActivity {
        // The live button on the room tab starts the prepare page, which started() returns.
        main.findViewById<View>(R.id.match_room_live).performClick()
        return (StartTest.started() as VoiceRoomActivity).also { settle() }
    }

    /** Logs in with [phone] and [code], picks beauty level [level] on the prepare page's beauty panel and logs out; gives the login page. */
    private fun pickLevel(phone: String, code: String, level: Int, screen: Activity): Activity {
        val main = roomTab(phone, code, screen)
        val page = prepare(main)
        // The beauty button opens a dialog. The nested child lookup below clicks its first option,
        // so it depends on that layout order.
        page.findViewById<View>(R.id.room_prepare_beauty).performClick()
        (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0).performClick() // 美颜设置
        settle()
        (page.supportFragmentManager.findFragmentByTag(BeautyPanelFragment.TAG)!!.requireView() as ViewGroup).getChildAt(level).performClick()
        // Closes the prepare page before logging out, so the level is kept while the page is still
        // open.
        leave(page)
        // Logging out returns to the login page. The next login reuses that page, so levels are
        // picked by different accounts on the same install.
        ServiceLocator.find(ILoginService::class.java)!!.logout(main)
        return StartTest.started()!!
    }

    /** The prepare page's video tab: its preview starts; gives the page and the level and config of FilterCenter's beauty filter. */
    private fun preview(main: MainActivity): Triple<VoiceRoomActivity, Int?, String?> {
        // Grants microphone and camera first, so the preview can start without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val page = prepare(main)
        // Child 2 is the third tab, which is the video tab.
        page.findViewById<TabContainer>(R.id.tabContainer).getChildAt(2).performClick()
        settle()
        // A CommonDialog may come up. Its confirm is clicked only if it is there, because both
        // lookups allow null.
        StartTest.dialogView(page, "CommonDialog")?.findViewById<View>(com.dorvarex.girgir.commonresource.R.id.tv_confirm)?.performClick()
        settle()
        // single fails unless exactly one filter under the beauty key has the beauty type.
        val filter = FilterCenter.getInstance().getFilterList(BeautyPanelFragment.FILTER_KEY).single { it.type == BeautyPanelFragment.BEAUTY_TYPE }
        // The renderer's level may be null. The config comes from the filter's only parameter, and
        // single fails if there are more.
        return Triple(page, ArStickerDataManager.getInstance().effectRender!!.beautyLevel, filter.params.values.single().config)
    }

    @Test
    fun aPreviewsStartGivesTheBeautyFilterTheLoggedInUsersKeptLevel() {
        // User 10011 picks level 2, then the other user picks 5 on the same install. The login
        // page left by the second user is used for the next login.
        val login = pickLevel("13800000012", "2222", 5, pickLevel("13800000011", "1111", 2, StartTest.launch()))
        val (page, level, config) = preview(roomTab("13800000011", "1111", login))
        // The first user's preview must use his own kept level 2, not the 5 picked last.
        assertEquals(listOf(2, "{\"level\":2}"), listOf(level, config))
        leave(page)
    }

    @Test
    fun aUserWhoNeverPickedALevelStartsAPreviewWithTheFiltersDefaultNotTheLastUsers() {
        // After 10011 picks level 2, roomTab's default phone logs in a user who never picked a
        // level.
        val (page, level, config) = preview(roomTab(screen = pickLevel("13800000011", "1111", 2, StartTest.launch())))
        // Expected: no level on the renderer, an empty config and no kept level.
        assertEquals(listOf(null, "{}", null), listOf(level, config, BeautyPanelFragment.keptLevel()))
        leave(page)
    }

    companion object {
        /**
         * Advances the main looper three times by 100 ms each and runs the tasks that come due.
         * Chains of posted work and delayed replies of up to about 300 ms therefore finish.
         */
        fun settle() = repeat(3) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }

        /** Logs in with [phone] and [code] (on [screen], the login page) and opens the room tab. */
        fun roomTab(phone: String = "13800000001", code: String = "2468", screen: Activity = StartTest.launch()): MainActivity {
            // The default phone and code log in the user who owns room 50001 in these tests.
            val main = StartTest.logIn(phone, code, screen) as MainActivity
            ZeusRoom.resetRoom() // no room left from earlier tests, as after leaving one
            main.findViewById<View>(R.id.main_tab_room).performClick()
            // Runs the tab switch's posted work so the room list is in place.
            ShadowLooper.idleMainLooper()
            return main
        }

        /** Taps [sid]'s row in the room list and gives the room page once its join is answered. */
        fun tapRoom(main: MainActivity, sid: Long): VoiceRoomActivity {
            val list = main.findViewById<RecyclerView>(R.id.match_room_list)
            // Measures the list at 720 by 4000 pixels and lays it out, so every room row exists as
            // a child before one is clicked.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 720, 4000)
            val rooms = Server.state.table("rooms")
            // The row is the room's position in the server's rooms table plus one, because child 0
            // is not a room. For a sid that is not in the table, indexOfFirst gives -1, so child 0
            // is clicked.
            list.getChildAt(1 + rooms.indexOfFirst { it.optLong("sid") == sid }).performClick()
            // Returns once the room page has started and settle has run its join reply.
            return (StartTest.started() as VoiceRoomActivity).also { settle() }
        }

        /** The user leaves the room page (and so the room). */
        fun leave(room: Activity) {
            // finish alone does not move the page through its lifecycle in a test. The controller
            // drives pause, stop and destroy, so the room is really left.
            room.finish()
            StartTest.controller(room).pause().stop().destroy()
            settle()
        }
    }
}
