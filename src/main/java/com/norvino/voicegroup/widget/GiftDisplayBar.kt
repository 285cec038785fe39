/*
 * Shows a gift line with the receiver's nickname and count. It hides the line SHOW_MS after the
 * latest appear or count update by posting one delayed Runnable on the view. A listener, if set,
 * hears appeared on appear, then hiding and disappeared on each hide. interruptCurrentAnim hides
 * at once and marks that hide as an interrupt.
 */
package com.norvino.voicegroup.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.norvino.voicegroup.gift.bean.BaseGiftData

/**
 * The bar that shows one gift and its combo count: it appears, stays [SHOW_MS] after its last
 * count, then hides; an interrupt hides it at once.
 */
class GiftDisplayBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    interface GiftAnimationListener {
        fun appeared()
        fun hiding()
        fun disappeared()
    }

    private var listener: GiftAnimationListener? = null
    private val text = TextView(context).also { addView(it) }
    private var interrupting = false
    private val hideLater = Runnable { hide() }

    var gift: BaseGiftData? = null
        private set

    init {
        visibility = GONE
    }

    fun setAnimationListener(listener: GiftAnimationListener) {
        this.listener = listener
    }

    fun setGiftInfo(gift: BaseGiftData) {
        this.gift = gift
        updateCountingView(gift.target)
    }

    fun appear() {
        visibility = VISIBLE
        listener?.appeared()
        restartHide()
    }

    fun updateCountingView(count: Int) {
        text.text = "${gift?.recvNickName} x$count"
        restartHide()
    }

    /** A gift of no value gets no flash. */
    fun notShowGiftFlash(price: Int): Boolean = price <= 0

    fun isInterruptAnim(): Boolean = interrupting

    fun interruptCurrentAnim() {
        interrupting = true
        hide()
    }

    fun getText(): CharSequence = text.text

    /**
     * Removing first keeps just one pending hide: shown at 0 ms and counted at 2000 ms, the bar
     * hides at 5000 ms, not 3000.
     */
    private fun restartHide() {
        removeCallbacks(hideLater)
        postDelayed(hideLater, SHOW_MS)
    }

    private fun hide() {
        removeCallbacks(hideLater)
        listener?.hiding()
        visibility = GONE
        // Cleared before disappeared, so isInterruptAnim is true only inside the hiding callback
        // of an interrupt.
        interrupting = false
        listener?.disappeared()
    }

    companion object {
        const val SHOW_MS = 3000L
    }
}
