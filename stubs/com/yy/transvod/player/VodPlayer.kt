// Stand-in for the transvod video SDK's player (not available): it renders nothing. start() fetches
// the source (through girgir.video.server, like the downloader, and with the DNS it was given) to
// learn its length, then "plays" it at BYTES_PER_SECOND on the main thread: PLAYING, the first
// frame, the position each second and the end of each loop, looping until paused. A source that
// cannot be fetched reports an error with the HTTP status (-1 without an answer).
package com.yy.transvod.player

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import com.yy.transvod.downloader.MediaDownloader
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetAddress
import kotlin.concurrent.thread

class VodPlayer(context: Context, dns: ((String) -> List<InetAddress>?)?) {
    interface Listener {
        fun onStateUpdate(state: Int)
        fun onFirstFrameShow(duration: Long, width: Int, height: Int, costMs: Int)
        fun onPositionUpdate(duration: Long, position: Long)
        fun onCompletionOneLoop()
        fun onError(url: String?, errorCode: Int, extra: Int)
    }

    val playerView: View = View(context).apply { setBackgroundColor(Color.BLACK) }
    var listener: Listener? = null
    var displayMode = 0
        private set
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder().apply {
        if (dns != null) dns(Dns { host -> dns(host) ?: Dns.SYSTEM.lookup(host) })
    }.build()
    private var source: DataSource? = null
    private var generation = 0
    private var duration = -1L
    private var position = 0L
    private var playing = false

    private val tick = object : Runnable {
        override fun run() {
            main.postDelayed(this, 1000)
            position += 1000
            if (position >= duration) {
                position = 0
                listener?.onCompletionOneLoop()
            } else {
                listener?.onPositionUpdate(duration, position)
            }
        }
    }

    fun setDataSource(source: DataSource) {
        stop()
        this.source = source
        duration = -1
    }

    fun setDisplayMode(mode: Int) {
        displayMode = mode
    }

    fun start() {
        val url = source?.url ?: return
        if (playing) return
        if (duration >= 0) return play(0)
        val started = System.currentTimeMillis()
        val current = generation
        listener?.onStateUpdate(STATE_PREPARING)
        thread(isDaemon = true, name = "VodPlayer") {
            val code = try {
                client.newCall(Request.Builder().url(MediaDownloader.address(url)).build()).execute().use {
                    if (it.isSuccessful) it.body()?.bytes()?.size?.toLong()?.let { size -> duration = size * 1000 / BYTES_PER_SECOND }
                    it.code()
                }
            } catch (e: Exception) {
                -1
            }
            main.post {
                if (current != generation) return@post
                if (code != 200) listener?.onError(url, code, 0)
                else play((System.currentTimeMillis() - started).toInt())
            }
        }
    }

    private fun play(costMs: Int) {
        playing = true
        listener?.onStateUpdate(STATE_PLAYING)
        if (position == 0L) listener?.onFirstFrameShow(duration, 0, 0, costMs)
        main.postDelayed(tick, 1000)
    }

    fun pause() {
        if (!playing) return
        playing = false
        main.removeCallbacks(tick)
        listener?.onStateUpdate(STATE_PAUSED)
    }

    fun stop() {
        generation++
        playing = false
        position = 0
        main.removeCallbacks(tick)
    }

    companion object {
        /** The rate a source plays at: its length in bytes over this is its duration in seconds. */
        const val BYTES_PER_SECOND = 32 * 1024L
        const val STATE_PREPARING = 1
        const val STATE_PLAYING = 4
        const val STATE_PAUSED = 5
    }
}
