/*
 * Runs a main-thread countdown by reposting one Runnable through a Handler. start resets the state
 * and schedules the first tick one interval later. Each tick notifies every registered Callback,
 * and the last tick fires the finish callbacks and clears running.
 */
package com.dorvarex.girgir.framework.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Ticks every [interval] ms on the main thread, [total] times. Each tick passes the ticks left,
 * or with countUp the ticks done; onTick gets the milliseconds left.
 */
class CountDownTask(private val total: Int, private val interval: Long) {

    interface Callback {
        fun countDown(tick: Int, args: String?) {}
        fun countDownStart(args: String?) {}
        fun countDownFinish(args: String?) {}
        fun onTick(millisUntilFinished: Long) {}
        fun onFinish() {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = CopyOnWriteArrayList<Callback>()
    private var count = 0
    private var done = 0
    private var countUp = false
    private var running = false

    /**
     * With count 3 and interval 1000, ticks at 1 s, 2 s and 3 s pass left 2, 1, 0 (with countUp:
     * 1, 2, 3) and onTick 2000, 1000, 0. The tick with left 0 finishes instead of reposting. A
     * count of 0 gives one tick with left -1.
     */
    private val tick = object : Runnable {
        override fun run() {
            done++
            val left = count - done
            callbacks.forEach {
                it.countDown(if (countUp) done else left, null)
                it.onTick(left * interval)
            }
            if (left > 0) {
                handler.postDelayed(this, interval)
            } else {
                running = false
                callbacks.forEach { it.countDownFinish(null); it.onFinish() }
            }
        }
    }

    fun setCallback(callback: Callback) {
        callbacks.clear()
        callbacks.add(callback)
    }

    fun addCountDownTimerCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun start(count: Int = total, countUp: Boolean = false) {
        // stop first removes any pending tick and zeroes done, so a second start never runs two
        // tick chains at once.
        stop()
        this.count = count
        this.countUp = countUp
        callbacks.forEach { it.countDownStart(null) }
        running = true
        handler.postDelayed(tick, interval)
    }

    fun isRunning() = running

    /** Stops the ticks where they are; [start] begins again from the full count. */
    fun pause() {
        handler.removeCallbacks(tick)
        running = false
    }

    fun stop() {
        handler.removeCallbacks(tick)
        running = false
        done = 0
    }

    fun reset() = stop()

    fun cancel() = stop()
}
