package com.dorvarex.girgir.home

import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.revenue.api.pay.PayUpEvent
import com.duowan.voice.room.VoiceRoomActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import server.Server
import tv.athena.core.sly.Sly

/** After a top-up is paid, the main screen enters the first date room, or else the first party room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PayUpRoomTest {

    @After
    fun end() = StartTest.endConnection()

    /** The rooms (from, sid) whose page was started since the last look (main screens of earlier
     * tests in this process may ask too). */
    private fun entered() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .filter { it.component!!.className == VoiceRoomActivity::class.java.name }
        .map { it.getStringExtra(VoiceRoomActivity.FROM_KEY) to it.getLongExtra(VoiceRoomActivity.SID_KEY, 0) }.toSet()

    @Test
    fun aPayUpEntersTheFirstDateRoomOrElseTheFirstPartyRoom() {
        StartTest.logIn() as MainActivity
        Sly.post(PayUpEvent())
        ShadowLooper.idleMainLooper()
        assertEquals(setOf("1" to 50001L), entered())

        val dateRooms = Server.state.table("rooms").filter { it.optString("password").isEmpty() && it.getJSONArray("seats").length() == 2 }
        dateRooms.forEach { it.put("password", "0000") }
        try {
            Sly.post(PayUpEvent())
            ShadowLooper.idleMainLooper()
        } finally {
            dateRooms.forEach { it.remove("password") }
        }
        assertEquals(setOf("1" to 50003L), entered())
    }
}
