/*
 * Tests drive a player-area controller over an inflated layout and check what its views show and
 * which listener calls its buttons make. Each test starts from a fresh controller whose listener
 * appends one label per call to `heard`. Tests then feed song, play-state, countdown, lyric and
 * progress updates in the order a song goes through them. `KtvModule.config` decides whether the
 * area treats the current user as the song's singer.
 */
package com.dorvarex.girgir.ktv

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.ktv.components.player.PlayerAreaViewController
import com.dorvarex.girgir.ktv.components.player.PlayerViewState
import lyrics.LyricsReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import song.SongInfo

@RunWith(RobolectricTestRunner::class)
class PlayerAreaViewControllerTest {

    private lateinit var activity: Activity
    private lateinit var area: View
    private lateinit var controller: PlayerAreaViewController
    /**
     * Keeps the listener's calls as text, in call order, so a test can assert exactly which calls
     * happened and in what sequence.
     */
    private val heard = mutableListOf<String>()
    /**
     * Song 11 lasts 200 seconds and its singer has id 7, the id the second test returns from
     * `KtvModule.config` to make the operation area visible.
     */
    private val song = SongInfo(11, "Song", 200, SongInfo.Singer(7, "Ann", null))

    @Before
    fun start() {
        activity = StartTest.launch()
        area = LayoutInflater.from(activity).inflate(R.layout.ktv_player_area, null)
        // Sets the inflated area as the activity's content, so its views are attached to the
        // activity's window and not left as a detached tree.
        activity.setContentView(area)
        controller = PlayerAreaViewController(area)
        controller.setEventListener(object : PlayerAreaViewController.Companion.PlayerAreaViewEventListener {
            override fun onOriginSwitch(isOrigin: Boolean) { heard += "origin $isOrigin" }
            override fun onOrderSongClick(isFromRound: Boolean) { heard += "order" }
            // Runs `complete` at once, so any work the controller does after the next-song request
            // goes ahead within the same click.
            override fun onNextSongClick(complete: () -> Unit) { heard += "next"; complete() }
            // Always grants a free order, so the free-order path is never the reason a test fails.
            override fun hasFreeOrderSongChance() = true
            override fun onDurationTipClick() { heard += "duration" }
        })
    }

    /**
     * Reads a TextView's current text by id; it throws if the id is not in the inflated layout.
     */
    private fun text(id: Int) = area.findViewById<TextView>(id).text.toString()

    @Test
    fun thePlayerAreaFollowsTheSongFromOrderToSinging() {
        // A new controller starts in the no-order state, before any song is set.
        assertTrue(controller.isViewState(PlayerViewState.STATE_NO_ORDER))
        area.findViewById<View>(R.id.ktv_order_song_btn).performClick()
        // With `false`, the daily free order button is expected to become visible.
        controller.updateUsedDailyFreeUI(false)
        assertEquals(View.VISIBLE, area.findViewById<View>(R.id.daily_free_order_btn).visibility)

        controller.onCurrentSongChange(song)
        controller.onKtvPlayStateChanged(KtvPlayerState.LRC_DOWNLOADING)
        assertEquals("歌词下载中…", text(R.id.ktv_prepare_tip))
        assertEquals("Ann演唱《Song》", text(R.id.ktv_prepare_song_name))
        controller.onKtvPlayStateChanged(KtvPlayerState.LRC_DOWNLOADED)
        assertEquals("歌词已下载，即将开始", text(R.id.ktv_prepare_tip))
        controller.onKtvPlayStateChanged(KtvPlayerState.SONG_PREPARING)
        // The countdown of 3 puts the singer's name into the prepare tip text.
        controller.showPreparingCountdown(3)
        assertEquals("3秒后请Ann开唱", text(R.id.ktv_prepare_tip))

        // Two lyric lines are timed at 1.00 s and 2.50 s, so a position of 2600 ms falls on the
        // second one.
        controller.loadLrc(LyricsReader("[00:01.00]first line\n[00:02.50]second line"))
        controller.onKtvPlayStateChanged(KtvPlayerState.PLAYING)
        // 2600 ms shows as 00:02 because the partial second is dropped, and the song's 200 s shows
        // as 03:20.
        controller.onDurationChange(2600)
        assertEquals("Ann", text(R.id.ktv_singer_name))
        assertEquals("00:02/03:20", text(R.id.ktv_area_song_total_duration))
        assertEquals("second line", text(R.id.ktv_lyrics_view))
        // Only the order-button click reached the listener, so none of the state, countdown, lyric
        // or progress updates calls it.
        assertEquals(listOf("order"), heard)
    }

    @Test
    fun theSingersButtonsReachTheListener() {
        var consoleAsked = false
        // The lambda returns 7, the singer's id, which is what makes the operation area visible
        // here; `consoleAsked` records whether the controller read the console flag.
        KtvModule.config(null, null, { 7L }, object : KtvModule.IKtvRoom {
            override fun getRoomProxy() = object : KtvModule.IRoomProxy {
                override val isShowSoundConsole: Boolean get() = true.also { consoleAsked = true }
                override fun getRoomProxyContext(): Context = activity
            }
        })
        controller.onCurrentSongChange(song)
        controller.onKtvPlayStateChanged(KtvPlayerState.PLAYING)
        assertEquals(View.VISIBLE, area.findViewById<View>(R.id.ktv_operation_area).visibility)

        // Clicking the container and not the switch itself still toggles the switch and reports
        // `origin true`.
        area.findViewById<View>(R.id.ktv_original_song_switcher_container).performClick()
        assertTrue(area.findViewById<SwitchCompat>(R.id.ktv_original_song_switcher).isChecked)
        area.findViewById<View>(R.id.ktv_next_song_container).performClick()
        area.findViewById<View>(R.id.ktv_sound_console).performClick()
        // Runs the work these clicks posted to the main looper, so the popup window exists before
        // it is checked.
        ShadowLooper.idleMainLooper()

        // The listener gets exactly three calls in this order: the switch reports true first, and
        // `origin false` arrives only after the next-song click.
        assertEquals(listOf("origin true", "next", "origin false"), heard)
        assertTrue(consoleAsked)
        assertTrue(shadowOf(activity.application).latestPopupWindow!!.isShowing)
    }

    @Test
    fun onlyTheSingerSeesTheOperationArea() {
        // The lambda returns 8, which does not match singer 7, and no room is given.
        KtvModule.config(null, null, { 8L }, null)
        // Goes through `syncPlayerAreaUI` rather than `onCurrentSongChange`, and the area still
        // ends up hidden for a user who is not the singer.
        controller.syncPlayerAreaUI(song)
        controller.onKtvPlayStateChanged(KtvPlayerState.PLAYING)
        assertEquals(View.GONE, area.findViewById<View>(R.id.ktv_operation_area).visibility)
    }
}
