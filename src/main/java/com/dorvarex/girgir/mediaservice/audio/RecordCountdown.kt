package com.dorvarex.girgir.mediaservice.audio

import com.dorvarex.girgir.framework.util.CountDownTask
import com.dorvarex.girgir.mediaservice.api.TickCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RecordCountdown : CountDownTask.Callback {

    /**
     * 600 ticks of 1000 ms caps a recording countdown at 600 s, i.e. 10 minutes.
     */
    private val totalTicks = 600
    private val tickIntervalMillis = 1000L
    /**
     * -1 until the first tick arrives; each tick then overwrites it.
     */
    private var remainingTicks = -1
    private val countDownTask = CountDownTask(totalTicks, tickIntervalMillis).apply {
        this.setCallback(this@RecordCountdown)
    }

    internal var tickCallback: TickCallback? = null

    /** The recording's limit in seconds; at it the callback gets isTimeout(true). */
    var maxSecond = totalTicks
    private var timeoutJob: Job? = null

    fun start() {
        countDownTask.start(totalTicks,true)

    }

    override fun countDown(tick: Int, args: String?) {
        remainingTicks = tick
        tickCallback?.onTick(tick)
    }

    override fun countDownStart(args: String?) {
        // 倒计时开始
    }

    override fun countDownFinish(args: String?) {
        // 倒计时结束
    }

    /**
     * Starts the seconds count and, in [scope], the limit timer.
     */
    fun runTime(scope: CoroutineScope) {
        start()
        timeoutJob?.cancel()
        timeoutJob = scope.launch {
            delay(maxSecond * tickIntervalMillis)
            tickCallback?.isTimeout(true)
        }
    }

    /** Stops both the count and the limit timer; the callback stays for a restart. */
    fun clean() {
        timeoutJob?.cancel()
        timeoutJob = null
        countDownTask.stop()
        remainingTicks = -1
    }

    fun setRemaining(count: Int) {
        remainingTicks = count
    }

    fun reset() {
        countDownTask.reset()
    }

    fun setTickCallback(callback: TickCallback?) {
        tickCallback = callback
    }

    /**
     * Clears the callback, so after a restart no onTick fires until setTickCallback is called
     * again.
     */
    fun cancel() {
        countDownTask.stop()
        tickCallback = null
    }
}
