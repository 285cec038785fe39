/*
 * These tests log in, switch the main screen to its room tab, and compare the rows of
 * `match_room_list` with the fake server's rooms table. `rows` idles the looper, then lays the
 * list out at a fixed 720 × 4000 px so that every row is bound. One test checks the rows and the
 * launch intent of a tap; the other logs the RPC service out to make the load fail, then logs back
 * in and uses the retry control.
 */
package com.dorvarex.girgir.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.framework.widget.EmptyListRetryContent
import com.duowan.voice.room.VoiceRoomActivity
import com.irpcservice.IRPCService
import com.irpcservice.LocalRPCService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import server.Server
import service.ServiceLocator

/** The room tab of the main screen: the banners and rooms from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RoomListTest {

    @After
    fun end() = StartTest.endConnection()

    private fun rows(main: MainActivity): List<View> {
        ShadowLooper.idleMainLooper()
        val list = main.findViewById<RecyclerView>(R.id.match_room_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun openRoomTab(): MainActivity {
        val main = StartTest.logIn() as MainActivity
        main.findViewById<View>(R.id.main_tab_room).performClick()
        // The tap must switch the main screen's current tab to `ROOM` before the rows are read.
        assertEquals(FragmentTab.ROOM, main.currentTab)
        return main
    }

    @Test
    fun theRoomTabListsTheBannersAndRoomsAndATapEntersOne() {
        val main = openRoomTab()
        val rows = rows(main)
        // Row 0 is the banner header, which holds one banner in the test data.
        assertEquals(1, rows[0].findViewById<android.view.ViewGroup>(R.id.match_room_banners).childCount)
        val rooms = Server.state.table("rooms")
        // Each following row is one room, in table order, showing its name and "0人".
        assertEquals(rooms.map { listOf(it.getString("name"), "0人") }, rows.drop(1).map(StartTest::visibleTexts))
        // Because the banner takes row 0, `rows[2]` is the second room, `rooms[1]`.
        rows[2].performClick()
        // `nextStartedActivity` returns the launched intent, so the test checks its target class
        // and sid extra without running the room.
        val room = shadowOf(main).nextStartedActivity
        assertEquals(VoiceRoomActivity::class.java.name, room.component!!.className)
        assertEquals(rooms[1].getLong("sid"), room.getLongExtra(VoiceRoomActivity.SID_KEY, 0))
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryReloads() {
        val rpc = ServiceLocator.find(IRPCService::class.java) as LocalRPCService
        val main = StartTest.logIn() as MainActivity
        // Logging out makes the room tab's load fail, which drives the error state.
        rpc.logout()
        main.findViewById<View>(R.id.main_tab_room).performClick()
        ShadowLooper.idleMainLooper()
        // The error view is a sibling of the refresh layout; `single` fails if there is not
        // exactly one `EmptyListRetryContent` there.
        val empty = (main.findViewById<View>(R.id.match_room_refresh_layout).parent as android.view.ViewGroup)
            .let { parent -> (0 until parent.childCount).map(parent::getChildAt).filterIsInstance<EmptyListRetryContent>().single() }
        assertTrue(empty.isShown && empty.isErrorShown())
        assertTrue(rows(main).isEmpty())

        // The test logs back in before the retry, so that the reload succeeds; the retry control
        // is the error view's child at index 1.
        rpc.login(10001)
        (empty.getChildAt(1)).performClick()
        // After the retry, the list holds the banner row plus one row per room, and the error view
        // is hidden.
        assertEquals(1 + Server.state.table("rooms").size, rows(main).size)
        assertTrue(!empty.isShown)
    }
}
