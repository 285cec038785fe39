/*
 * Cycles a text view through the tips on the main looper. The first tip shows at once, and each
 * run reposts itself; the index wraps by modulo.
 */
package com.dorvarex.girgir.home.videomatch

import android.os.Handler
import android.os.Looper
import android.widget.TextView

/** Shows [tips] in [view] one after another, each for [intervalMs], round and round. */
class RollingTipsController(private val tips: List<String>, private val view: TextView, private val intervalMs: Long) {
    private val handler = Handler(Looper.getMainLooper())
    private var index = 0
    private var running = false

    private val roll = object : Runnable {
        override fun run() {
            view.text = tips[index]
            index = (index + 1) % tips.size
            handler.postDelayed(this, intervalMs)
        }
    }

    fun start() {
        // An empty list is refused here because run reads tips[index] and takes the index modulo
        // the size.
        if (running || tips.isEmpty()) return
        running = true
        roll.run()
    }

    fun release() {
        running = false
        handler.removeCallbacks(roll)
    }
}
