package com.dorvarex.girgir.home

import android.content.Context
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.revenue.api.pay.PayUpEvent
import com.duowan.voice.videochat.api.IMediaCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import server.Server
import service.ServiceLocator
import tv.athena.core.sly.Sly

/** After a top-up is paid, the main screen enters the first date room, or else the first party room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PayUpRoomTest {

    @After
    fun end() = StartTest.endConnection()

    @Test
    fun aPayUpEntersTheFirstDateRoomOrElseTheFirstPartyRoom() {
        // No voice room screen exists yet: this records the rooms the app asks it to enter (main
        // screens of earlier tests in this process may ask too).
        val entered = ArrayList<Pair<String, Long>>()
        ServiceLocator.register(IMediaCenter::class.java, object : IMediaCenter {
            override fun enterRoom(context: Context, from: String, sid: Long, isAutoJoin: Boolean) { entered += from to sid }
        })
        StartTest.logIn() as MainActivity
        Sly.post(PayUpEvent())
        ShadowLooper.idleMainLooper()
        assertEquals(setOf("1" to 50001L), entered.toSet())

        val dateRooms = Server.state.table("rooms").filter { it.optString("password").isEmpty() && it.getJSONArray("seats").length() == 2 }
        dateRooms.forEach { it.put("password", "0000") }
        try {
            Sly.post(PayUpEvent())
            ShadowLooper.idleMainLooper()
        } finally {
            dateRooms.forEach { it.remove("password") }
        }
        assertEquals("1" to 50003L, entered.last())
    }
}
