/*
 * Preloads the opening part of short videos from a queue, one at a time, through a single
 * MediaDownloader. startDownloadMedia marks an entry as started, attaches the shared listeners and
 * starts the download. The progress, error and completion listeners then remove the finished entry
 * and start the first unstarted one. Listener access to pendingList happens under a lock on that
 * list. init must run first: until then mediaDownloader is null and every download call is
 * skipped.
 */
package com.duowan.voice.shortvideo.preload

import android.text.TextUtils
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.DontProguardClass
import com.yy.transvod.downloader.MediaDownloader
import com.yy.transvod.downloader.MediaDownloaderOptions
import com.yy.transvod.downloader.OnDownloaderCompletionListener
import com.yy.transvod.downloader.OnDownloaderErrorListener
import com.yy.transvod.downloader.OnDownloaderProgressUpdateListener
import com.yy.transvod.downloader.OnDownloaderSpeedUpdateListener
import com.yy.transvod.player.DataSource
import java.util.LinkedList
import log.Logger

class VideoDownloadManager {

    @DontProguardClass
    data class PrepareVideoInfo(var url: String?, var duration: Int? = 0, var targetPercent: Float = 0.5f, var hasStartPrepared: Boolean = false)

    private var cacheDir = ""
    private var mediaDownloader: MediaDownloader? = null

    private val pendingList = LinkedList<PrepareVideoInfo>()

    companion object {
        var TAG = "VideoDownloadManager"

        @Volatile
        private var instance: VideoDownloadManager? = null

        fun getInstance(): VideoDownloadManager {
            // The volatile field is read without a lock, then checked again inside it, so
            // concurrent first callers build only one instance.
            return instance ?: synchronized(this) {
                instance ?: buildInstance().also {
                    instance = it
                }
            }
        }

        fun buildInstance(): VideoDownloadManager {
            Logger.d(TAG, "buildInstance")
            return VideoDownloadManager()
        }
    }

    /**
     * Does nothing for a null or empty url, or before init.
     */
    fun stopDownloadMedia(url: String?) {
        if (!TextUtils.isEmpty(url)) {
            Logger.d(TAG, "stopDownloadMedia url=$url")
            mediaDownloader?.stopDownloadMedia(DataSource(url, 0))
        }
    }

    fun stopAllPrepareMedia() {
        Logger.d(TAG, "stopAllPrepareMedia")
        synchronized(pendingList) {
            // Stops each queued url that is not empty, then clears every entry, including those
            // with no url.
            pendingList.filter { !TextUtils.isEmpty(it.url) }.forEach {
                stopDownloadMedia(it.url)
            }
            pendingList.clear()
        }
    }

    fun init(dir: String) {
        cacheDir = dir
        Logger.d(TAG, "init cacheDir:$cacheDir")
        // Each call replaces the previous downloader, which loses the listeners set on it until
        // the next start.
        mediaDownloader = MediaDownloader(MediaDownloaderOptions(cacheDir, ActivityTracker.getContext(), null))
    }

    fun startDownloadMedia(prepareVideoInfo: PrepareVideoInfo?) {
        // The listeners pass null when nothing unstarted remains, and this return ends the chain.
        if (prepareVideoInfo == null) return
        Logger.d(TAG, "startDownloadMedia url=${prepareVideoInfo.url.toString()}")
        prepareVideoInfo.hasStartPrepared = true
        mediaDownloader?.setOnDownloadErrorListener(errorListener)
        mediaDownloader?.setOnDownloadProgressListener(progressListener)
        mediaDownloader?.setOnDownloadSpeedListener(speedListener)
        mediaDownloader?.setOnDownloaderCompletionListener(completionListener)
        mediaDownloader?.startDownloadMedia(DataSource(prepareVideoInfo.url, 0))
    }

    private val errorListener = OnDownloaderErrorListener { _, url, errorCode, extra ->
        Logger.d(TAG, "onDownloaderError url:$url errorCode:$errorCode extra:$extra")
        synchronized(pendingList) {
            // Only the started entry for the failed url is dropped. An unstarted duplicate of the
            // same url stays queued and may be retried next.
            val playingVideo = pendingList.find { it.url == url && it.hasStartPrepared }
            if (playingVideo != null) pendingList.remove(playingVideo)

            val nextPrepare = pendingList.find { it.hasStartPrepared == false }
            startDownloadMedia(nextPrepare)
        }
    }

    // Once the current video reaches its target percent, move on to the next unstarted one
    private val progressListener = OnDownloaderProgressUpdateListener { _, url, offset, totalSize ->
        Logger.d(TAG, "onDownloaderProgressUpdate url:$url offset:$offset totalSize:$totalSize")
        synchronized(pendingList) {
            val playingVideo = pendingList.find { it.url == url && it.hasStartPrepared }
            // For example, offset 600000 of totalSize 1000000 gives 0.6, which meets a 0.5 target.
            if (playingVideo != null && offset.toFloat() / totalSize >= playingVideo.targetPercent) {
                Logger.d(TAG, "onDownloaderProgressUpdate to targetPercent")
                pendingList.remove(playingVideo)
                val nextPrepare = pendingList.find { it.hasStartPrepared == false }
                // If the next unstarted entry is the same url, the running download is kept and
                // only flagged as started, not stopped and restarted.
                if (url != nextPrepare?.url) {
                    stopDownloadMedia(url)
                    startDownloadMedia(nextPrepare)
                } else {
                    nextPrepare?.hasStartPrepared = true
                }
            }
        }
    }

    private val speedListener = OnDownloaderSpeedUpdateListener { _, url, bytesPerSecond, costMs ->
        Logger.d(TAG, "onDownloaderSpeedUpdate url:$url bytesPerSecond:$bytesPerSecond costMs:$costMs")
    }

    private val completionListener = OnDownloaderCompletionListener { _, url ->
        Logger.d(TAG, "onDownloaderCompletion url:$url")
        synchronized(pendingList) {
            // This matches by url alone, whether or not the entry was started. Every entry with
            // that url is removed, so a finished video is not queued again.
            val playingVideo = pendingList.find { it.url == url }
            if (playingVideo != null) {
                pendingList.removeAll { it.url == playingVideo.url }
                val nextPrepare = pendingList.find { it.hasStartPrepared == false }
                if (url != nextPrepare?.url) {
                    startDownloadMedia(nextPrepare)
                }
            }
        }
    }

}
