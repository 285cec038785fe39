package com.dorvarex.girgir.mediaservice.audio

import com.dorvarex.girgir.framework.util.CountDownTask
import com.dorvarex.girgir.mediaservice.api.TickCallback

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

    private var tickCallback: TickCallback? = null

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
