package com.dorvarex.girgir.im.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt

/**
 * The chat's background: the background of the highest priority set wins (the flipped chat's
 * over the guard's); clearing one falls back to the next, and the listener hears which one was
 * replaced.
 */
class ChatBackgroundView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    enum class BackgroundPriority(val type: Int) { GUARD_PRIORITY(1), FLIPPED_CHAT_PRIORITY(2) }

    private class Background(val url: String?, val res: Int)

    private val backgrounds = sortedMapOf<Int, Background>()
    private var previousListener: ((Int) -> Unit)? = null

    fun setPreviousPriorityListener(listener: (Int) -> Unit) {
        previousListener = listener
    }

    /** Sets the background of [priority]; true when it is the one shown now (and was not before). */
    fun setBackgroundPriority(url: String?, res: Int, priority: Int): Boolean {
        val shownBefore = if (backgrounds.isEmpty()) null else backgrounds.lastKey()
        val isNew = backgrounds[priority] == null
        backgrounds[priority] = Background(url, res)
        val top = backgrounds.lastKey()
        if (shownBefore != null && shownBefore != top) previousListener?.invoke(shownBefore)
        show()
        return top == priority && isNew
    }

    fun setDefaultBackground(priority: Int) {
        if (backgrounds.remove(priority) != null) show()
    }

    private fun show() {
        val top = if (backgrounds.isEmpty()) null else backgrounds[backgrounds.lastKey()]
        when {
            top == null -> setImageDrawable(null)
            top.url != null -> GlideUtilsKt.loadImage(this, top.url)
            else -> setImageResource(top.res)
        }
    }
}
