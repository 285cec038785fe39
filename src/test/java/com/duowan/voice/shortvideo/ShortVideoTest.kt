/*
 * Opens the short-video list as user 10001 and checks the feed items, playback with its countdown,
 * playback errors, the item buttons, and the preloading and download caches. open points the video
 * server at the HTTP stub, taps the home entry and waits until the first item can play. Each test
 * then drives the list through holder, idle and waitUntil. Cache checks read file sizes through
 * MediaDownloader.cacheFile, where -1 means there is no file. waitUntil sleeps in real time
 * between checks, because the work it waits for does not finish on the main looper alone.
 */
package com.duowan.voice.shortvideo

import com.girgir.proto.nano.GirgirUser
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.util.FreeSpaceMonitor
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.profile.api.IUserService
import com.duowan.voice.shortvideo.play.ShortVideoActivity
import com.duowan.voice.shortvideo.play.adapter.ShortVideoAdapter.VideoItemHolder
import com.duowan.voice.shortvideo.preload.PreloadManager
import com.duowan.voice.shortvideo.preload.VideoDownloadManager
import com.duowan.voice.videochat.VideoChatService
import com.duowan.voice.videochat.api.IVideoChatService
import com.girgir.proto.svc.liveplay.nano.VideoUserInfo
import com.yy.transvod.downloader.MediaDownloader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.HttpStub
import server.Server
import server.GirgirShortVideoService.HOST
import service.ServiceLocator
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.Period

/**
 * Short videos: user 10001 opens the list, whose videos the server stand-in gives newest first
 * (3 by 10003, 2 and 4 by 10002, 1 by 10001; 4's file is lost) and whose files the HTTP stub serves.
 */
@RunWith(RobolectricTestRunner::class)
class ShortVideoTest {
    /**
     * Set in open before any test body runs.
     */
    private lateinit var activity: ShortVideoActivity
    /**
     * Looks up the view again on each read.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.rv_short_video)

    /** User 10001 logs in and taps the home tab's short videos. */
    @Before
    fun open() {
        // Set before the page opens, so the page fetches video files from the HTTP stub.
        System.setProperty("girgir.video.server", HttpStub.url)
        StartTest.logIn().findViewById<View>(R.id.home_entry_short_video).performClick()
        activity = StartTest.started() as ShortVideoActivity
        // Waits up to 10 s until the holder at position 0 is ready to play.
        waitUntil { holder(0)?.playReady == true }
    }

    @After
    fun end() = StartTest.endConnection()

    @Test
    fun theFeedShowsEachVideosOwnerPriceAgeAndFreeBadge() {
        // The feed lists the videos newest first.
        assertEquals(listOf(3L, 2L, 1L, 4L), activity.adapter.data.map { it.videoId })
        // Whole years since the birth date, so the shown age goes up only on the birthday.
        val age = Period.between(LocalDate.parse("2000-07-21"), LocalDate.now()).years
        // The server's state outlives one test: the owner's name is read as it stands now.
        val name = Server.state.user(10003)!!.optString("nickName")
        // The first item's visible texts, in layout order.
        assertEquals(listOf(name, "${age}岁", "周末一起去看海吧", "马上视频约会", "免费视频约会"), StartTest.visibleTexts(holder(0)!!.itemView))
        assertEquals(View.VISIBLE, holder(0)!!.itemView.findViewById<View>(R.id.iv_free_experience).visibility)
        // The first video's cover fills its view by cropping.
        assertEquals(ImageView.ScaleType.CENTER_CROP, cover(0).scaleType)

        // A landscape video with no introduction and a price; the badge goes with the free times.
        val second = activity.adapter.createViewHolder(list, 0).also { activity.adapter.bindViewHolder(it, 1) }
        // A fresh holder bound to position 1 is read outside the list, without scrolling to it.
        val shown = listOf(R.id.tv_name, R.id.tv_introduction, R.id.tv_date_price_tips).map { second.itemView.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf(Server.state.user(10002)!!.optString("nickName"), "Hi,很高兴认识你~", "30金币/分钟"), shown)
        // The landscape video's cover fits inside its view instead of being cropped.
        assertEquals(ImageView.ScaleType.FIT_CENTER, second.itemView.findViewById<ImageView>(R.id.img_cover).scaleType)
        // With no free times left, a partial update with the "free" payload hides the badge on
        // item 0.
        FreeSpaceMonitor.setFreeSpace(0)
        activity.adapter.notifyItemChanged(0, "free")
        idle()
        assertEquals(View.GONE, holder(0)!!.itemView.findViewById<View>(R.id.iv_free_experience).visibility)
    }

    @Test
    fun theFirstFrameHidesTheCoverTheCountdownShowsNearTheEndAndTheNextVideoFollows() {
        // Once the first frame is drawn, the cover is hidden.
        assertEquals(View.GONE, cover(0).visibility)
        // The player fetched the video with the DNS the start handed to IShortVideo.
        assertNotNull(ShortVideoService.dns)
        // Video 3 lasts 12 s; the config counts down the last 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        val countdown = holder(0)!!.itemView.findViewById<TextView>(R.id.countdown_progress)
        assertEquals(View.VISIBLE, countdown.visibility)
        assertEquals("5", countdown.text.toString())
        // Another 5 s reach the end, and playback moves on to position 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { holder(1)?.playReady == true }
        assertEquals(1, activity.current)
    }

    @Test
    fun aPlaybackErrorShowsItsToastAndThePlayIcon() {
        // Position 3 is video 4, whose file is missing, so playing it fails with a 404.
        list.scrollToPosition(3)
        idle()
        holder(3)!!.itemView.findViewById<View>(R.id.icon_play).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "视频播放出错: 404 0" }
        assertEquals(View.VISIBLE, holder(3)!!.itemView.findViewById<View>(R.id.icon_play).visibility)

        // A VideoUserInfo with no video address gets the empty-address toast without any fetch.
        holder(3)!!.attachPlayerAndPlay(null, VideoUserInfo(), ShortVideoType.TYPE_HOME, null)
        idle()
        assertEquals("视频地址为空", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theItemsButtonsHandOnTheOwnersUid() {
        val calls = ArrayList<String>()
        // Registers a user service that only records profile openings; its other members do
        // nothing or return defaults.
        ServiceLocator.register(IUserService::class.java, object : IUserService {
            override fun init() {}
            override fun sendChannelReportInfo() {}
            override fun getCurrentUserInfo() = null
            override fun openProfileActivity(uid: Long, source: String?, chatFrom: String?, context: Context?, recommendUidList: List<Long>?, isFromHome: Boolean) { calls += "profile $uid" }
            override fun observeCurrentUserInfo(owner: androidx.lifecycle.LifecycleOwner, observer: (com.girgir.proto.nano.GirgirUser.UserInfo) -> Unit) {}
            override fun queryUserInfo(uid: Long, callback: com.dorvarex.girgir.commonresource.callback.IDataCallback<com.girgir.proto.nano.GirgirUser.UserInfo?>?) {}
            override fun showNewUserGiftDialog(activity: android.app.Activity, uid: Long) {}
            override fun fetchProfileCardInfo(uid: Long, callback: (GirgirUser.GetTargetBusinessCardResp?) -> Unit) {}
            override fun getNowTime() = 0L
            override fun updatePrivilegeInfo(uid: Long, bubble: String, avatar: String) {}
        })
        // Registers a chat service that only records chat openings.
        ServiceLocator.register(IIMChatService::class.java, object : IIMChatService {
            override fun init() {}
            override fun initGroupChat() {}
            override fun toChat(context: Context, uid: Long, from: ChatFrom) = calls.add("chat $uid $from")
            override fun sendMessage(uid: Long, msg: String, callback: com.dorvarex.girgir.commonresource.callback.IDataCallback<Boolean>) {}
            override fun updateUserIntimacyCache(uid: Long, value: Long) {}
            override fun getUserIntimacy(uid: Long) = null
            override fun getAlreadyHeartBeatIds() = com.dorvarex.girgir.framework.viewmodel.SafeLiveData(ArrayList<Long>())
            override fun sendHeartBeatMsg(uid: Long, fromProfile: Boolean, onSent: () -> Unit) = false
            override fun getCurrentChatUid() = 0L
            override fun addCurrentChatUid(uid: Long) {}
            override fun showUserProfileCardDialog(uid: Long, activity: android.app.Activity, emotion: String, wechat: String, intimacy: Long,
                                                   nickName: String, explanation: String, totalIntimacy: Long, unlock: Boolean) {}
            override fun gotoGuardListPage(activity: android.app.Activity) {}
        })
        // Taps the avatar, then chat, then date on the first item, which belongs to 10003.
        listOf(R.id.iv_item_avatar, R.id.ll_chat, R.id.layout_date).forEach { holder(0)!!.itemView.findViewById<View>(it).performClick() }
        // The date tap starts a link through the video chat service. Its target and business type
        // are added to the recorded calls.
        val link = (ServiceLocator.find(IVideoChatService::class.java) as VideoChatService).link!!
        assertEquals(listOf("profile 10003", "chat 10003 HOME", "call 10003 VIDEO_1V1"), calls + "call ${link.targetUid} ${link.businessType}")
        // Stops the call so it does not outlive the test.
        link.stopChat(true)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun playingPreloadsTheNextTwoVideosToTheConfiguredShare() {
        // 2 (320 KiB) stops at the first 64 KiB step past half, then 1 (256 KiB) at half.
        val dir = PreloadManager.instance.getCacheDir()
        // 196608 is 3 × 64 KiB, the first 64 KiB step past half of 320 KiB (163840). 131072 is 2 ×
        // 64 KiB, which is exactly half of 256 KiB.
        waitUntil { cached(dir, 2) == 196608L && cached(dir, 1) == 131072L }
        assertTrue(dir.endsWith("video_cache"))
    }

    @Test
    fun preloadingWaitsForPlaybackAndSkipsLostAndEmptyVideos() {
        // A new instance, separate from the one the page uses.
        val preload = PreloadManager.buildInstance()
        val dir = preload.getCacheDir()
        // Video 4, whose file is lost, a video with an empty URL, and video 3.
        val videos = listOf(4L, 0L, 3L).map { id -> VideoUserInfo().apply { videoUrl = if (id == 0L) "" else url(id) } }
        // Deletes any copy of video 3 cached by an earlier run.
        MediaDownloader.cacheFile(dir, url(3)).delete()
        preload.startPreloadList(videos)
        Thread.sleep(300)
        // While nothing is playing, nothing is preloaded.
        assertEquals(-1L, cached(dir, 3))

        // With playback on, the lost video and the empty URL are skipped. Video 3 is cached to
        // 196608 bytes, which is half of its 393216.
        preload.isPlaying = true
        preload.startPreloadList(videos)
        waitUntil { cached(dir, 3) == 196608L }
        // The lost video leaves no cache file.
        assertEquals(-1L, cached(dir, 4))
    }

    @Test
    fun theDownloadQueueRunsStartsInOrderAndDropsStoppedOnes() {
        // A queue directory of its own, so earlier caches do not count.
        val dir = File(activity.cacheDir, "queue").path
        val queue = VideoDownloadManager.getInstance().apply { init(dir) }
        queue.startDownloadMedia(VideoDownloadManager.PrepareVideoInfo(url(3)))
        queue.startDownloadMedia(VideoDownloadManager.PrepareVideoInfo(url(1)))
        // Stopping video 1 before its turn drops it from the queue.
        queue.stopDownloadMedia(url(1))
        queue.startDownloadMedia(VideoDownloadManager.PrepareVideoInfo(url(2)))
        // 327680 bytes is all of video 2's 320 KiB.
        waitUntil { cached(dir, 2) == 327680L }
        // Video 3 was downloaded in full (393216 bytes) before video 2.
        assertEquals(393216L, cached(dir, 3))
        assertEquals(-1L, cached(dir, 1))
    }

    private fun url(id: Long) = "$HOST/shortvideo/$id.mp4"

    /**
     * The size of the cached file, or -1 when there is none.
     */
    private fun cached(dir: String, id: Long) = MediaDownloader.cacheFile(dir, url(id)).let { if (it.exists()) it.length() else -1L }

    /**
     * Returns null when the position is not laid out or is not a video item.
     */
    private fun holder(position: Int) = list.findViewHolderForAdapterPosition(position) as? VideoItemHolder

    private fun cover(position: Int) = holder(position)!!.itemView.findViewById<ImageView>(R.id.img_cover)

    private fun idle() = ShadowLooper.idleMainLooper()

    private fun waitUntil(done: () -> Boolean) {
        // The deadline is 10 s from the first check.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails once the deadline has passed without the condition becoming true.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            // Runs the main looper between checks so that posted callbacks can update the state
            // being polled.
            idle()
        }
    }
}
