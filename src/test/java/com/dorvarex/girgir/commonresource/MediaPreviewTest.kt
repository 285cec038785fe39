/*
 * Each test logs in through StartTest, launches PreviewActivity from the main screen with a list
 * of MediaEntry and a start index, and then opens the started activity through StartTest.started.
 * Opening it that way keeps its controller, so a test can later recreate it. The tests page the
 * ViewPager, take page views from viewsByPosition, tap controls and check their visibility. After
 * each test, endConnection logs out and clears the kept controllers.
 */
package com.dorvarex.girgir.commonresource

import android.view.View
import android.widget.VideoView
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.mediapreview.MediaEntry
import com.dorvarex.girgir.commonresource.mediapreview.PreviewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaPreviewTest {

    @After
    fun end() = StartTest.endConnection()

    /**
     * PreviewActivity.launch only starts an intent, and started() is what builds that activity. If
     * no activity was started, the cast throws. Idling the main looper lets the pager create its
     * pages before the test reads viewsByPosition.
     */
    private fun preview(entries: List<MediaEntry>, index: Int): PreviewActivity {
        PreviewActivity.launch(StartTest.logIn(), entries, index)
        return (StartTest.started() as PreviewActivity).also { ShadowLooper.idleMainLooper() }
    }

    @Test
    fun thePreviewPagesThroughPhotosAndAVideoFromTheGivenIndex() {
        // In these entries, type 0 carries a picUrl and type 1 carries a cover and a video path.
        // Starting at index 1 puts the video page in front.
        val entries = listOf(
            MediaEntry(0, picUrl = "https://img.example/1.jpg"),
            MediaEntry(1, videoCoverPath = "https://img.example/cover.jpg", videoPath = "https://video.example/v.mp4"),
            MediaEntry(0, picUrl = "https://img.example/2.jpg"))
        val activity = preview(entries, 1)
        val pager = activity.viewPager
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)

        // viewsByPosition is keyed by pager position, so key 1 is the video entry's page.
        val video = activity.viewsByPosition.get(1)
        assertTrue(video.findViewById<View>(R.id.btnVideo).isShown)
        video.findViewById<View>(R.id.btnVideo).performClick()
        assertTrue(video.findViewById<VideoView>(R.id.videoView).isShown)
        assertTrue(video.findViewById<View>(R.id.loading).isShown)

        // Setting currentItem fires the pager's page change. The idle lets its handlers run before
        // the visibility checks.
        pager.currentItem = 2
        ShadowLooper.idleMainLooper()
        // Leaving the video page stops it and returns it to its cover and play button.
        assertEquals(View.GONE, video.findViewById<View>(R.id.videoView).visibility)
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.btnVideo).visibility)
        // Tapping a photo page's image finishes the screen.
        activity.viewsByPosition.get(2).findViewById<View>(R.id.ivPreview).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRecreatedPreviewKeepsItsPagesAndTheVideoPageGoesBackByItsOwnButton() {
        val entries = listOf(
            MediaEntry(0, picUrl = "https://img.example/1.jpg"),
            MediaEntry(1, videoCoverPath = "https://img.example/cover.jpg", videoPath = "https://video.example/v.mp4"))
        // Recreated, as on a rotation, the screen still has its two pages.
        val activity = StartTest.controller(preview(entries, 0)).recreate().get() as PreviewActivity
        // Recreation rebuilds the pager from saved state. The idle lets the new pages be created
        // before the adapter count is read.
        ShadowLooper.idleMainLooper()
        assertEquals(2, activity.viewPager.adapter!!.count)
        activity.viewPager.currentItem = 1
        ShadowLooper.idleMainLooper()
        // The video page has its own back view, iv_back, and tapping it finishes the activity.
        activity.viewsByPosition.get(1).findViewById<View>(R.id.iv_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aVideoWhoseLocalFileIsGoneIsNotPlayed() {
        val activity = preview(listOf(MediaEntry(1, videoCoverPath = "", videoPath = "/sdcard/none.mp4")), 0)
        // A single video plays at once.
        assertEquals("视频已被删除", ShadowToast.getTextOfLatestToast())
        // Here the video view is INVISIBLE, not GONE as after leaving a played video. This shows
        // that playback was never started.
        assertEquals(View.INVISIBLE, activity.viewsByPosition.get(0).findViewById<View>(R.id.videoView).visibility)
    }
}
