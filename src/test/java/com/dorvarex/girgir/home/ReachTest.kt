package com.dorvarex.girgir.home

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorvarex.girgir.StartTest
import com.duowan.voice.room.RoomSeatsTest
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.zeus.ZeusRoom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.Lpfm2

/** Parts reached from the app's start by taps: a locked room from the room list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReachTest {

    @After
    fun end() = StartTest.endConnection()

    private fun field(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { field(group.getChildAt(it)) } }

    /** Types [password] into the room page's password dialog and confirms it. */
    private fun answer(password: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        field(dialog.window!!.decorView)!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        RoomSeatsTest.settle()
    }

    @Test
    fun aLockedRoomInTheListAsksItsPasswordRefusesAWrongOneAndTheRightOneEnters() {
        val main = RoomSeatsTest.roomTab()
        val refused = RoomSeatsTest.tapRoom(main, 50002)
        answer("0000")
        assertEquals("房间密码错误", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
        RoomSeatsTest.leave(refused)
        val room = RoomSeatsTest.tapRoom(main, 50002)
        answer("1234")
        assertEquals(LinkStatus.LIVING, ZeusRoom.linkStatus.value)
        assertTrue(10001L in Lpfm2.uids(Lpfm2.list(Lpfm2.room(50002), "members")))
        RoomSeatsTest.leave(room)
    }
}
