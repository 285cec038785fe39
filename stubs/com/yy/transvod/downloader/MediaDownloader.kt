// Stand-in for the transvod video SDK's media downloader (not available): downloads each source's
// URL into the cache folder, one after another in the order they were started, as the file named by
// the URL's upper-case MD5. Progress is reported per 64 KiB read; a stopped source is dropped from
// the queue, or ends at its next report if it is running. The system property girgir.video.server,
// when set, replaces the scheme and host of every URL (it points the app at a local video server).
package com.yy.transvod.downloader

import android.content.Context
import com.yy.transvod.player.DataSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.Executors

class MediaDownloaderOptions(val cacheDir: String, val context: Context?, val extra: Any?)

fun interface OnDownloaderErrorListener {
    fun onDownloaderError(downloader: MediaDownloader, url: String?, errorCode: Int, extra: Int)
}

fun interface OnDownloaderProgressUpdateListener {
    fun onDownloaderProgressUpdate(downloader: MediaDownloader, url: String?, offset: Long, totalSize: Long)
}

fun interface OnDownloaderSpeedUpdateListener {
    fun onDownloaderSpeedUpdate(downloader: MediaDownloader, url: String?, bytesPerSecond: Long, costMs: Long)
}

fun interface OnDownloaderCompletionListener {
    fun onDownloaderCompletion(downloader: MediaDownloader, url: String?)
}

class MediaDownloader(private val options: MediaDownloaderOptions) {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "MediaDownloader").apply { isDaemon = true } }
    private val active: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private var errorListener: OnDownloaderErrorListener? = null
    private var progressListener: OnDownloaderProgressUpdateListener? = null
    private var speedListener: OnDownloaderSpeedUpdateListener? = null
    private var completionListener: OnDownloaderCompletionListener? = null

    fun setOnDownloadErrorListener(listener: OnDownloaderErrorListener?) { errorListener = listener }
    fun setOnDownloadProgressListener(listener: OnDownloaderProgressUpdateListener?) { progressListener = listener }
    fun setOnDownloadSpeedListener(listener: OnDownloaderSpeedUpdateListener?) { speedListener = listener }
    fun setOnDownloaderCompletionListener(listener: OnDownloaderCompletionListener?) { completionListener = listener }

    fun startDownloadMedia(source: DataSource) {
        val url = source.url ?: return
        active.add(url)
        executor.execute { if (url in active) download(url) }
    }

    fun stopDownloadMedia(source: DataSource) {
        source.url?.let { active.remove(it) }
    }

    private fun download(url: String) {
        val start = System.currentTimeMillis()
        try {
            val connection = URL(address(url)).openConnection() as HttpURLConnection
            if (connection.responseCode != 200) {
                active.remove(url)
                errorListener?.onDownloaderError(this, url, connection.responseCode, 0)
                return
            }
            val total = connection.contentLengthLong
            val file = cacheFile(options.cacheDir, url).apply { parentFile?.mkdirs() }
            var offset = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(CHUNK)
                    while (url in active) {
                        val read = input.readNBytes(buffer, 0, CHUNK)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        offset += read
                        progressListener?.onDownloaderProgressUpdate(this, url, offset, total)
                    }
                }
            }
            val cost = System.currentTimeMillis() - start
            speedListener?.onDownloaderSpeedUpdate(this, url, offset * 1000 / maxOf(cost, 1), cost)
            if (active.remove(url) && offset == total) completionListener?.onDownloaderCompletion(this, url)
        } catch (e: Exception) {
            active.remove(url)
            errorListener?.onDownloaderError(this, url, -1, 0)
        }
    }

    companion object {
        private const val CHUNK = 64 * 1024

        /** [url] with the origin girgir.video.server names, if it names one. */
        fun address(url: String): String {
            val server = System.getProperty("girgir.video.server") ?: return url
            val origin = Regex("^[a-z]+://[^/]+").find(url)?.value ?: return url
            return server.trimEnd('/') + url.substring(origin.length)
        }

        /** The file a source's download is written to. */
        fun cacheFile(cacheDir: String, url: String): File = File(cacheDir,
            MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02X".format(it) })
    }
}
