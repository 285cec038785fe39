package com.dorvarex.girgir.framework.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A one-line text that scrolls its text by once every [setScrollScreenWidthTime] ms after
 * [startScroll]; the finish listener hears the end of each pass.
 */
class MarqueeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var passTime = 8000L
    private var screenWidthScroll = false
    private var finishListener: (() -> Unit)? = null
    private var scrolling = false
    private val pass = Runnable {
        if (!scrolling) return@Runnable
        finishListener?.invoke()
        next()
    }

    init {
        setSingleLine()
    }

    fun setScrollScreenWidthTime(millis: Int) {
        passTime = millis.toLong()
    }

    /** Whether a pass crosses the view's width (true) or the text's. */
    fun isScreenWidthScroll(screenWidth: Boolean) {
        screenWidthScroll = screenWidth
    }

    fun setOnScrollTextFinishListener(listener: () -> Unit) {
        finishListener = listener
    }

    fun startScroll() {
        scrolling = true
        removeCallbacks(pass)
        next()
    }

    fun stopScroll() {
        scrolling = false
        removeCallbacks(pass)
    }

    private fun next() {
        postDelayed(pass, passTime)
    }
}
