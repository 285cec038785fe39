/*
 * Counts down in one-second ticks posted on the view itself. startCountDown shows the stored
 * seconds and restarts the ticks, and each tick lowers the number and shows it until it reaches 0,
 * then calls the listener.
 */
package com.duowan.voice.shortvideo.play.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Counts whole seconds down from a time in milliseconds, showing the seconds left. */
class CountDownView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    interface CountdownListener {
        fun onCountdownFinish()
    }

    private var listener: CountdownListener? = null
    private var from = 0
    private var left = 0

    private val tick = object : Runnable {
        override fun run() {
            left--
            text = left.toString()
            if (left > 0) postDelayed(this, 1000) else listener?.onCountdownFinish()
        }
    }

    fun setCountdownListener(listener: CountdownListener?) {
        this.listener = listener
    }

    fun setCountdownFrom(millis: Int) {
        // Integer division drops a partial second: 2500 ms counts from 2.
        from = millis / 1000
    }

    fun startCountDown() {
        // Removing the pending tick first keeps a restart from running two tick chains at once.
        removeCallbacks(tick)
        left = from
        text = left.toString()
        postDelayed(tick, 1000)
    }

    fun cancelCountDown() {
        removeCallbacks(tick)
    }
}
