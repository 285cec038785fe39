package com.dorvarex.girgir.revenue.gift.giftbar

import android.os.CountDownTimer
import com.lorranex.turnover.gift.bean.GiftInfo

/** Free gifts (price 0): one may be sent, then the next waits out [INTERVAL]. */
object FreeGiftUtil {
    private const val INTERVAL = 60 * 1000L
    private var lastSent = 0L
    private var timer: CountDownTimer? = null

    interface TimeLeftCallback {
        fun onTick(timeLeft: String)

        fun onFinish()
    }

    fun isFree(gift: GiftInfo?) = gift != null && gift.currencyAmount == 0L

    private fun timeLeft() = lastSent + INTERVAL - System.currentTimeMillis()

    fun hasCountdown() = timeLeft() > 0

    /** A free gift was sent: the wait starts now. */
    fun reset() {
        lastSent = System.currentTimeMillis()
    }

    fun startTimer(callback: TimeLeftCallback) {
        stopTimer()
        timer = object : CountDownTimer(timeLeft(), 1000L) {
            override fun onTick(millisUntilFinished: Long) = callback.onTick("${millisUntilFinished / 1000}s")

            override fun onFinish() = callback.onFinish()
        }.start()
    }

    fun stopTimer() {
        timer?.cancel()
        timer = null
    }
}
