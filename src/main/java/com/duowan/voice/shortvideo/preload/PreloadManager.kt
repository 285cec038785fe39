/*
 * Prefetches the opening part of upcoming short videos into a cache directory through one shared
 * MediaDownloader. startPreloadList cancels the previous batch, queues at most two new videos in
 * prepareList and starts the first ones. The error, progress and completion listeners then each
 * drop the entry they report on and start the first queued entry not yet started, so downloads run
 * as a chain. Every access to prepareList is inside synchronized(prepareList), and isPreloading
 * makes the listeners ignore callbacks that arrive after stopAllPrepareMedia.
 */
package com.duowan.voice.shortvideo.preload

import android.text.TextUtils
import com.duowan.voice.shortvideo.play.entity.ShortVideoPlayConfig
import com.girgir.proto.svc.liveplay.nano.VideoUserInfo
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.DontProguardClass
import com.dorvarex.girgir.framework.util.UrlUtils
import com.yy.transvod.downloader.MediaDownloader
import com.yy.transvod.downloader.MediaDownloaderOptions
import com.yy.transvod.downloader.OnDownloaderCompletionListener
import com.yy.transvod.downloader.OnDownloaderErrorListener
import com.yy.transvod.downloader.OnDownloaderProgressUpdateListener
import com.yy.transvod.downloader.OnDownloaderSpeedUpdateListener
import com.yy.transvod.player.DataSource
import storage.FileStore
import java.io.File
import java.util.LinkedList
import java.util.Locale
import log.Logger
import tv.athena.core.sly.Sly
import tv.athena.util.NetworkUtils

class PreloadManager {
    companion object {
        const val TAG = "PreloadManager"

        @Volatile
        private var sInstance: PreloadManager? = null

        val instance: PreloadManager
            get() {
                // Double-checked locking: the volatile sInstance lets the unlocked first check see
                // a fully built instance, and the second check inside the lock stops two threads
                // from each building one.
                if (sInstance == null) {
                    synchronized(this) {
                        if (sInstance == null) {
                            sInstance = buildInstance()
                        }
                    }
                }
                return sInstance!!
            }

        fun buildInstance(): PreloadManager {
            Logger.info(TAG, "buildInstance")
            return PreloadManager()
        }
    }


    /**
     * The setter only logs. startPreloadList reads the value to choose how many downloads to
     * start, and startDownloadMedia returns without downloading while it is false.
     */
    var isPlaying = false
        set(value) {
            field = value
            Logger.info(TAG, "setPlaying:$value")
        }
    /**
     * A URL equal to currentUrl is never stopped by stopDownloadMedia and is ignored by the
     * progress and completion listeners.
     */
    private var currentUrl : String? = null
    /**
     * 当前是否已开始预加载（在stop时为false）
     */
    private var isPreloading : Boolean = false

    private var downloader: MediaDownloader? = null

    private var cacheDir: String = ""

    /**
     * Queue order decides which video starts next. An entry leaves the queue when it reaches its
     * target percent, fails after starting, or completes.
     */
    private var prepareList : LinkedList<PrepareVideoInfo> = LinkedList()

    private var playConfig: ShortVideoPlayConfig? = null

    init {
        // externalCacheDir can be null. The empty path then falls through to the FileStore cache
        // directory.
        val dirPath = ActivityTracker.context.externalCacheDir?.path ?: ""
        if (dirPath.isNotEmpty()) {

            cacheDir =
                File("$dirPath${File.separator}video_cache").absolutePath
        } else {

            cacheDir = FileStore.getCacheDir(
                ActivityTracker.context,
                false,
                "video_cache"
            ).absolutePath

        }
        // The config is read once, when the singleton is built, so later config changes are not
        // seen here.
        playConfig = AppConfigV2.getValue<ShortVideoPlayConfig>(
            AppConfigKey.SHORT_VIDEO_PLAY_CONFIG,
            ShortVideoPlayConfig::class.java
        )
        // A null config or null preloadEnable skips this registration.
        if(playConfig?.preloadEnable == true) {
            Sly.卵(this)
        }
        Logger.info(TAG, "init isEnable:${playConfig?.preloadEnable} cacheDir:$cacheDir")
        // Every download goes through this one instance and is written under cacheDir.
        downloader = MediaDownloader(
            MediaDownloaderOptions(
                cacheDir,
                ActivityTracker.context, null
            )
        )
    }

    fun getCacheDir(): String {
        return cacheDir
    }

    fun isWifi(): Boolean {
        return NetworkUtils.ﷶ(ActivityTracker.context)
    }

    private fun isNetworkEnabled(): Boolean {
        return NetworkUtils.易(ActivityTracker.context)

    }

    /**
     * 开始预加载
     */
    fun startPreload(data: VideoUserInfo) {
        Logger.info(TAG, "startPreload: ${data.videoId} ${data.videoUrl} ${UrlUtils.md5(data.videoUrl)?.uppercase(Locale.getDefault())}")
        startPreloadList(listOf(data))
    }

    /**
     * 开始预加载
     */
    fun startPreloadList(data: List<VideoUserInfo>) {
        // The check is "== false", so a null config or null flag still lets preloading run.
        if(playConfig?.preloadEnable == false) {
            return
        }
        if (!isNetworkEnabled()) {
            Logger.info(TAG, "startPreload network not enable")
            return
        }
        // Only logged; the Wi-Fi state does not change what is queued.
        var isWifi = isWifi()
        Logger.info(TAG, "startPreload isWifi:$isWifi isPlaying:$isPlaying")
        val list = data
            .filter {
                !TextUtils.isEmpty(it.videoUrl)
            }
        // The old batch is cancelled and cleared first, so prepareList ends up holding only this
        // batch.
        stopAllPrepareMedia()
        val tempList : LinkedList<PrepareVideoInfo> = LinkedList()
        Logger.info(TAG, "startDownloadMedia list size=${list.size}")
        //最多缓存后两个视频
        for (i in 0 until list.size.coerceAtMost(2)) {
            var video = PrepareVideoInfo(list[i].videoUrl, list[i].duration)
            video.targetPercent = playConfig?.preloadPercent ?: 0.5f
            tempList.add(video)
            Logger.info(TAG, "ADD TEMPLIST targetPercent:${video.targetPercent} ${video.url}")
        }
        synchronized(prepareList) {
            prepareList.addAll(tempList)
            // While playing, only the head starts and the rest wait for a listener to chain them.
            // When not playing, startDownloadMedia returns before any download starts. The list
            // was just cleared, so list size matches tempList.
            var limit = if(isPlaying) 1 else list.size.coerceAtMost(2)
            prepareList.forEachIndexed { index, video ->
                if(index < limit)
                    startDownloadMedia(video)
            }
        }
    }

    /**
     * 停止之前的所有下载任务
     */
    private fun stopAllPrepareMedia() {
        // Cleared before stopping, so any callbacks caused by the stops return early.
        isPreloading = false
        Logger.info(TAG, "stopAllPrepareMedia")
        synchronized(prepareList) {
            prepareList.filter { !TextUtils.isEmpty(it.url) }
                .forEach {
                    stopDownloadMedia(it.url)
                }
            prepareList.clear()

        }
    }

    private fun stopDownloadMedia(url: String?) {
        // Empty URLs and the current URL are left running.
        if (TextUtils.isEmpty(url) || (url == currentUrl)) {
            return
        }
        Logger.info(TAG, "stopDownloadMedia url=$url")
        downloader?.stopDownloadMedia(DataSource(url, 0))

    }

    /**
     * 开始下载
     */
    private fun startDownloadMedia(prepareVideoInfo: PrepareVideoInfo?) {
        Logger.info(TAG, "startDownloadMedia isPlaying:${isPlaying}")
        // Set before the isPlaying check, so the listeners are re-armed even when nothing starts.
        isPreloading = true
        if(!isPlaying)
            return
        if (prepareVideoInfo == null) {
            return
        }
        Logger.info(TAG, "startDownloadMedia url=${prepareVideoInfo.url}")
        // Marking the entry keeps it out of the listeners' "first not yet started" scans.
        prepareVideoInfo.hasStartPrepared = true
        // The same listener instances are registered again on every start.
        downloader?.setOnDownloadErrorListener(errorListener)
        downloader?.setOnDownloadProgressListener(progressListener)
        downloader?.setOnDownloadSpeedListener(speedListener)
        downloader?.setOnDownloaderCompletionListener(completionListener)
        downloader?.startDownloadMedia(DataSource(prepareVideoInfo.url, 0))

    }

    private val errorListener = OnDownloaderErrorListener { p0, p1, p2, p3 ->
        (Logger.info(TAG, "onDownloaderError p1:$p1 p2:$p2 p3:$p3"))
        if(!isPreloading)
            return@OnDownloaderErrorListener
        synchronized(prepareList) {
            // The failed entry is removed only if it had started. The next entry not yet started
            // then begins; when none is left, first is null and startDownloadMedia returns.
            var on = prepareList.firstOrNull {it.url == p1 && it.hasStartPrepared}
            if(on != null) {
                prepareList.remove(on)
            }
            val iterator = prepareList.iterator()
            var first : PrepareVideoInfo? = null
            while (iterator.hasNext()) {
                val video = iterator.next()
                if (!video.hasStartPrepared) {
                    first = video
                    break
                }
            }
            startDownloadMedia(first)
        }
    }

    private val progressListener =
        OnDownloaderProgressUpdateListener { p0, p1, offset, totalSize ->
            Logger.info(
                TAG,
                "onDownloaderProgressUpdate p1:$p1 offset:$offset totalSize:$totalSize"
            )
            synchronized(prepareList) {
                val on = prepareList.firstOrNull {
                    it.url == p1 && it.hasStartPrepared
                }
                // Example: with targetPercent 0.5, offset 3,000,000 of totalSize 5,000,000 gives
                // 0.6 ≥ 0.5, so the entry is dropped. The toFloat makes this a float division, so
                // a zero totalSize does not throw.
                if (on != null && p1 != currentUrl && isPreloading && (offset.toFloat() / totalSize) >= on.targetPercent) {
                    Logger.info(TAG, "onDownloaderProgressUpdate to targetPercent")
                    prepareList.remove(on)
                    val iterator = prepareList.iterator()
                    var first: PrepareVideoInfo? = null
                    while (iterator.hasNext()) {
                        val video = iterator.next()
                        if (!video.hasStartPrepared) {
                            first = video
                            break
                        }
                    }
                    // The download that reached its target is stopped so the next queued video can
                    // take over.
                    if(p1 != first?.url) {
                        stopDownloadMedia(p1)
                        startDownloadMedia(first)
                    } else {
                        first?.hasStartPrepared = true
                    }
                }

            }
        }

    private val speedListener =
        OnDownloaderSpeedUpdateListener { p0, p1, p2, p3 -> Logger.info(TAG, "onDownloaderSpeedUpdate p1:$p1 p2:$p2 p3:$p3") }

    /**
     * The current URL and callbacks that arrive after stopping are ignored before the lock is
     * taken.
     */
    private val completionListener = OnDownloaderCompletionListener { p0, p1 ->
        Logger.info(TAG, "onDownloaderCompletion p0:$p1")
        if (p1 == currentUrl) {
            return@OnDownloaderCompletionListener
        }
        if (!isPreloading) {
            return@OnDownloaderCompletionListener
        }
        synchronized(prepareList) {
            val on = prepareList.firstOrNull { it.url == p1 }
            if (on != null) {
                // Removes every entry with this URL, so duplicates queued in the same batch also
                // go.
                prepareList.removeAll(prepareList.filter { it.url == on.url })
                val iterator = prepareList.iterator()
                var first: PrepareVideoInfo? = null
                while (iterator.hasNext()) {
                    val video = iterator.next()
                    if (!video.hasStartPrepared) {
                        first = video
                        break
                    }
                }
                // Starts the next video not yet started. A null first makes startDownloadMedia
                // return.
                if(p1 != first?.url)
                    startDownloadMedia(first)
            }
        }
    }

    /**
     * Per-video queue entry. hasStartPrepared goes from false to true once a download starts, and
     * url is the key the listeners match on.
     */
    @DontProguardClass
    data class PrepareVideoInfo(
        var url: String?,
        var duration: Int? = 0,
        var targetPercent: Float = 0.5f,
        var hasStartPrepared: Boolean = false,
    )
}
