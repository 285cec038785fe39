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
            // Double-checked locking; instance is @Volatile, so other threads see the object fully
            // built.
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

    fun stopDownloadMedia(url: String?) {
        if (!TextUtils.isEmpty(url)) {
            Logger.d(TAG, "stopDownloadMedia url=$url")
            mediaDownloader?.stopDownloadMedia(DataSource(url, 0))
        }
    }

    fun stopAllPrepareMedia() {
        Logger.d(TAG, "stopAllPrepareMedia")
        // The lock is held while stopping and clearing, so a listener cannot start the next entry
        // midway.
        synchronized(pendingList) {
            pendingList.filter { !TextUtils.isEmpty(it.url) }.forEach {
                stopDownloadMedia(it.url)
            }
            pendingList.clear()
        }
    }

    fun init(dir: String) {
        cacheDir = dir
        Logger.d(TAG, "init cacheDir:$cacheDir")
        // Until init runs, mediaDownloader is null and every download call does nothing.
        mediaDownloader = MediaDownloader(MediaDownloaderOptions(cacheDir, ActivityTracker.getContext(), null))
    }

    fun startDownloadMedia(prepareVideoInfo: PrepareVideoInfo?) {
        if (prepareVideoInfo == null) return
        Logger.d(TAG, "startDownloadMedia url=${prepareVideoInfo.url.toString()}")
        // Set before starting so the listeners can find this entry by url and hasStartPrepared.
        prepareVideoInfo.hasStartPrepared = true
        mediaDownloader?.setOnDownloadErrorListener(errorListener)
        mediaDownloader?.setOnDownloadProgressListener(progressListener)
        mediaDownloader?.setOnDownloadSpeedListener(speedListener)
        mediaDownloader?.setOnDownloaderCompletionListener(completionListener)
        mediaDownloader?.startDownloadMedia(DataSource(prepareVideoInfo.url, 0))
    }

    private val errorListener = OnDownloaderErrorListener { _, p1, p2, p3 ->
        Logger.d(TAG, "onDownloaderError p1:$p1 p2:$p2 p3:$p3")
        synchronized(pendingList) {
            // Only a started entry counts as failed; an unstarted entry with the same url stays
            // queued.
            val playingVideo = pendingList.find { it.url == p1 && it.hasStartPrepared }
            if (playingVideo != null) pendingList.remove(playingVideo)

            val nextPrepare = pendingList.find { it.hasStartPrepared == false }
            // With no unstarted entry left this passes null, and nothing starts.
            startDownloadMedia(nextPrepare)
        }
    }

    // Once the current video reaches its target percent, move on to the next unstarted one
    private val progressListener = OnDownloaderProgressUpdateListener { _, p1, offset, totalSize ->
        Logger.d(TAG, "onDownloaderProgressUpdate p1:$p1 offset:$offset totalSize:$totalSize")
        synchronized(pendingList) {
            val playingVideo = pendingList.find { it.url == p1 && it.hasStartPrepared }
            // The ratio is a float, so 600 of 1000 bytes gives 0.6 and passes the default 0.5
            // target. A totalSize of zero yields NaN or infinity rather than an exception.
            if (playingVideo != null && offset.toFloat() / totalSize >= playingVideo.targetPercent) {
                Logger.d(TAG, "onDownloaderProgressUpdate to targetPercent")
                pendingList.remove(playingVideo)
                val nextPrepare = pendingList.find { it.hasStartPrepared == false }
                // If the next unstarted entry has the same url, the running download is kept and
                // that entry is only marked started, not stopped and restarted.
                if (p1 != nextPrepare?.url) {
                    stopDownloadMedia(p1)
                    startDownloadMedia(nextPrepare)
                } else {
                    nextPrepare?.hasStartPrepared = true
                }
            }
        }
    }

    private val speedListener = OnDownloaderSpeedUpdateListener { _, p1, p2, p3 ->
        Logger.d(TAG, "onDownloaderSpeedUpdate p1:$p1 p2:$p2 p3:$p3")
    }

    private val completionListener = OnDownloaderCompletionListener { _, p1 ->
        Logger.d(TAG, "onDownloaderCompletion p0:$p1")
        synchronized(pendingList) {
            val playingVideo = pendingList.find { it.url == p1 }
            if (playingVideo != null) {
                // Matches by url regardless of hasStartPrepared and drops every entry with that
                // url, so duplicates are not fetched again.
                pendingList.removeAll { it.url == playingVideo.url }
                val nextPrepare = pendingList.find { it.hasStartPrepared == false }
                if (p1 != nextPrepare?.url) {
                    startDownloadMedia(nextPrepare)
                }
            }
        }
    }

}
