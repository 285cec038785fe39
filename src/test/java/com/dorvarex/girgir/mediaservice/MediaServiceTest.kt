/*
 * Tests record audio through `IMediaService` into WAV and AAC files and play clips back, all
 * driven by advancing the main looper. Recording goes through a helper that starts the recorder,
 * checks the explanation dialog and confirms it; before the confirm, the state stays idle. The
 * microphone source gives every sample byte the value 1, and playback clips get their durations
 * from Robolectric's media player info. State and results are read per lifecycle owner from the
 * service found in `ServiceLocator`.
 */
package com.dorvarex.girgir.mediaservice

import android.Manifest
import android.media.MediaPlayer
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.mediaservice.api.AudioPlayStateListener
import com.dorvarex.girgir.mediaservice.api.AudioRecordResult
import com.dorvarex.girgir.mediaservice.api.AudioRecordState
import com.dorvarex.girgir.mediaservice.api.IMediaService
import com.dorvarex.girgir.mediaservice.api.TickCallback
import com.dorvarex.girgir.mediaservice.audio.PcmToWavConverter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import recording.AudioStopResult
import service.ServiceLocator
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediaServiceTest {

    private lateinit var activity: FragmentActivity
    /**
     * Looked up again on each use; `!!` fails the test if no media service is registered.
     */
    private val media get() = ServiceLocator.getService(IMediaService::class.java)!!

    @Before
    fun start() {
        activity = StartTest.launch() as FragmentActivity
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone: 16-bit samples of 1, at about the pace of a real one.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Fills the whole requested span and returns its full size, so every read is complete
            // and each recorded byte is 1.
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(2)
                b.fill(1, off, off + size)
                return size
            }
        })
    }

    /** Starts a recording the way a screen does: nothing records before the explanation dialog's confirm. */
    private fun record(owner: FragmentActivity, name: String, type: Int, limit: Int? = 60, ticks: TickCallback? = null,
                       states: MutableList<AudioRecordState>? = null, result: ((AudioRecordResult) -> Unit)? = null) {
        // Passes the same activity for each owner argument; a null `states` list drops the state
        // callbacks.
        media.startAudioRecord(owner, name, type, owner, owner, result, { states?.add(it) }, ticks, limit)
        ShadowLooper.idleMainLooper()
        val dialog = owner.supportFragmentManager.findFragmentByTag("CommonDialog") as CommonDialog
        assertEquals("是否允许有爱录制音频", dialog.titleView!!.text.toString())
        // The state is still idle while the dialog is open, so nothing records before the confirm.
        assertEquals(AudioRecordState.IDLE, media.getAudioRecorderState(owner))
        dialog.confirmView!!.performClick()
        // Runs the work the confirm posted, so recording has started when this helper returns.
        ShadowLooper.idleMainLooper()
    }

    /**
     * WAV header fields are little-endian, so every offset read below uses that byte order.
     */
    private fun header(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun aWavRecordingAsksThePermissionAndStopReturnsItsFileAndLength() {
        val states = mutableListOf<AudioRecordState>()
        record(activity, "voice", IMediaService.TYPE_GP_WAV, states = states)
        assertEquals(AudioRecordState.RECORDING, media.getAudioRecorderState(activity))

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        var stopped: AudioStopResult? = null
        // `stop` returns the file path directly and also passes it, with the length in whole
        // seconds (3 here), to the callback.
        val path = media.stopAudioRecord(activity) { stopped = it }

        assertTrue(path.endsWith("audio_record/voice.wav"))
        assertEquals(AudioStopResult(path, 3), stopped)
        assertEquals(listOf(AudioRecordState.RECORDING, AudioRecordState.IDLE), states)
        val wav = File(path).readBytes()
        val h = header(wav)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size at offset 4 counts every byte after its own 8-byte header.
        assertEquals(wav.size - 8, h.getInt(4))
        // Offsets 22 and 24 hold the channel count, 1 (mono), and the sample rate, 44100.
        assertEquals(1, h.getShort(22).toInt())
        assertEquals(44100, h.getInt(24))
        // With a 44-byte header, the data size at offset 40 is the file size minus 44, and byte 44
        // is the first recorded sample byte, 1.
        assertEquals(wav.size - 44, h.getInt(40))
        assertTrue(wav.size > 44 && wav[44] == 1.toByte())
    }

    @Test
    fun cancellingThePermissionDialogRecordsNothing() {
        media.startAudioRecord(activity, "refused", IMediaService.TYPE_GP_WAV, activity, activity)
        ShadowLooper.idleMainLooper()
        (activity.supportFragmentManager.findFragmentByTag("CommonDialog") as CommonDialog).cancelView!!.performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(AudioRecordState.IDLE, media.getAudioRecorderState(activity))
        // With nothing recorded, `stop` returns an empty path.
        assertEquals("", media.stopAudioRecord(activity))
    }

    @Test
    fun pcmBecomesAWavWhoseHeaderFitsItsChannelsRateAndLength() {
        val pcm = File(activity.cacheDir, "a.pcm").apply { writeBytes(ByteArray(1000)) }
        for ((channels, align) in listOf(1 to 2, 2 to 4)) {
            // Converts 1000 zero bytes at 16000 Hz into a separate output file per channel count.
            val out = runBlocking { PcmToWavConverter.flowPcmToWav(channels, 16000, 0, pcm.path, pcm.path + channels).first() }
            val h = header(File(out).readBytes())
            // 1036 is 1000 data bytes plus the 36 header bytes after the RIFF size field.
            assertEquals(1036, h.getInt(4))
            assertEquals(channels, h.getShort(22).toInt())
            // Byte rate for 16-bit samples is rate × 2 × channels: 32000 for mono and 64000 for
            // stereo.
            assertEquals(16000 * 2 * channels, h.getInt(28))
            // Block align is 2 bytes per channel: 2 for mono and 4 for stereo.
            assertEquals(align, h.getShort(32).toInt())
            assertEquals(1000, h.getInt(40))
        }
    }

    @Test
    fun theCountdownStopsAnAacRecordingAtItsLimit() {
        val ticks = mutableListOf<Any>()
        var result: AudioRecordResult? = null
        // A limit of 2 seconds; `ticks` gathers both the tick values and the timeout flag in one
        // list.
        record(activity, "limited", IMediaService.TYPE_GP_HQ, limit = 2, ticks = object : TickCallback {
            override fun onTick(tick: Int) { ticks += tick }
            override fun isTimeout(timeout: Boolean) { ticks += timeout }
        }) { result = it }
        // The shadow's encoder writes nothing: the test writes the file the device would.
        val file = File(activity.cacheDir, "audio_record/limited").apply { writeBytes(ByteArray(64)) }

        // Runs a second past the limit so the countdown has time to stop the recording.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)

        // The result reports the 2-second limit, not the 3 seconds that passed, along with the
        // file's path.
        assertEquals(AudioRecordResult(file.absolutePath, 2), result)
        // Exactly one tick, with value 1, and then a single timeout report of `true`.
        assertEquals(listOf<Any>(1, true), ticks)
        assertEquals(AudioRecordState.IDLE, media.getAudioRecorderState(activity))
    }

    @Test
    fun aRecordingIsReleasedWhenItsScreenIsDestroyed() {
        // Gets a controller for the screen the login opens, so the test can destroy that screen.
        val controller = StartTest.controller(StartTest.logIn(screen = activity))
        val states = mutableListOf<AudioRecordState>()
        record(controller.get() as FragmentActivity, "left", IMediaService.TYPE_GP_WAV, states = states)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        // Destroying the screen stops the recording without any call to `stopAudioRecord`.
        controller.pause().stop().destroy()

        assertEquals(listOf(AudioRecordState.RECORDING, AudioRecordState.IDLE), states)
        assertEquals(AudioRecordState.IDLE, media.getAudioRecorderState(controller.get() as FragmentActivity))
        // The file is longer than the 44-byte header, so the recorded data was written out before
        // release.
        assertTrue(File(activity.cacheDir, "audio_record/left.wav").length() > 44)
        // Closes the connection the login opened.
        StartTest.endConnection()
    }

    /**
     * Turns each playback callback into a label, with ticks as `tick position/duration`, so a test
     * can compare the sequence as a list.
     */
    private class Events : AudioPlayStateListener {
        val list = mutableListOf<String>()
        override fun prepared() { list += "prepared" }
        override fun onPlayTick(localTime: Int, duration: Int) { list += "tick $localTime/$duration" }
        override fun onComplete() { list += "complete" }
        override fun onCancel() { list += "cancel" }
        override fun onError() { list += "error" }
        override fun onPause() { list += "pause" }
    }

    /**
     * Writes an 8-byte file and gives Robolectric a duration of `ms` and a preparation delay of 0
     * for it, so the player reports that length.
     */
    private fun clip(name: String, ms: Int) = File(activity.cacheDir, name).apply { writeBytes(ByteArray(8)) }.path.also {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(ms, 0))
    }

    @Test
    fun playingARecordingPausesResumesAndCompletes() {
        val path = clip("clip.aac", 2000)
        val events = Events()
        media.playAudio(path, activity, events)
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
        // After 1.1 s of playing a 2-second clip, the state is expected to be 3.
        assertEquals(3, media.audioPlayerState(activity))

        media.pauseAudioPlay(activity)
        assertEquals(4, media.audioPlayerState(activity))
        // Calling `playAudio` again on the same path resumes, and one more second takes it past
        // the clip's 2000 ms.
        media.playAudio(path, activity, events)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        // After the clip ends the state is 6.
        assertEquals(6, media.audioPlayerState(activity))
        assertEquals("prepared", events.list.first())
        // Ticks are in whole seconds: 2000 ms gives a duration of 2, and a tick at 1 appears.
        assertTrue(events.list.containsAll(listOf("tick 1/2", "pause")))
        // Apart from ticks and `prepared`, only the pause and the completion are reported, in that
        // order.
        assertEquals(listOf("pause", "complete"), events.list.filter { !it.startsWith("tick") && it != "prepared" })
    }

    @Test
    fun loopingPlaysOnUntilStoppedAndABadFileReportsAnError() {
        val events = Events()
        media.playAudio(clip("loop.aac", 1000), activity, events, true)
        // Three seconds on a 1-second looping clip ends with the state still 3 and no `complete`.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(3, media.audioPlayerState(activity))

        media.stopAudioPlay(activity)
        // Stopping sets the state to -1 and reports `cancel`.
        assertEquals(-1, media.audioPlayerState(activity))
        media.playAudio(File(activity.cacheDir, "missing.aac").path, activity, events)

        // The missing file reports `error`, and no `complete` appears anywhere in the run.
        assertEquals(listOf("cancel", "error"), events.list.filter { it == "cancel" || it == "error" || it == "complete" })
        assertEquals(7, media.audioPlayerState(activity))
    }

    @Test
    fun aPlayStoppedBeforeItIsPreparedNeverStarts() {
        val events = Events()
        media.playAudio(clip("early.aac", 1000), activity, events)
        // The stop comes before the looper runs the preparation, so the listener never gets
        // `prepared`.
        media.stopAudioPlay(activity)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        assertEquals(listOf("cancel"), events.list)
    }

    @Test
    fun aFileThatFailsWhilePlayingReportsAnError() {
        val path = clip("broken.aac", 2000)
        // Replaces the clip's info with one that raises a malformed-media error 500 ms into
        // playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(2000, 0).apply {
            scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED)
        })
        val events = Events()
        media.playAudio(path, activity, events)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        assertEquals(listOf("prepared", "error"), events.list.filter { !it.startsWith("tick") })
        // An error during playback leaves the state at 7, the same value a missing file gives.
        assertEquals(7, media.audioPlayerState(activity))
    }
}
