package com.dorvarex.girgir.framework.widget.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** Makes the view of one banner page and fills it with its item. */
interface CBViewHolderCreator<T> {
    fun createView(context: Context): View

    fun updateUI(view: View, position: Int, data: T)
}

/**
 * A banner of pages made by a [CBViewHolderCreator], turning to the next page every
 * [startTurning] ms (looping unless [setCanLoop] false); a tap on a page gives its position.
 */
class ConvenientBanner<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    enum class PageIndicatorAlign { ALIGN_PARENT_LEFT, ALIGN_PARENT_RIGHT, CENTER_HORIZONTAL }

    var datas: List<T>? = null
        private set
    private var creator: CBViewHolderCreator<T>? = null
    private var page: View? = null
    private var position = 0
    private var canLoop = true
    private var interval = 0L
    private var itemClick: ((Int) -> Unit)? = null
    private val turn = object : Runnable {
        override fun run() {
            val size = datas?.size ?: 0
            if (size == 0 || (!canLoop && position == size - 1)) return
            show((position + 1) % size)
            postDelayed(this, interval)
        }
    }

    fun setPages(creator: () -> CBViewHolderCreator<T>, datas: List<T>): ConvenientBanner<T> {
        this.creator = creator()
        this.datas = datas
        removeAllViews()
        page = this.creator?.createView(context)?.also { view ->
            addView(view)
            view.setOnClickListener { itemClick?.invoke(position) }
        }
        show(0)
        return this
    }

    /** The dot drawables (unselected, selected) and their gap; the dots are not drawn here. */
    fun setPageIndicator(res: IntArray, gap: Int) = this

    fun setPageIndicatorAlign(align: PageIndicatorAlign) = this

    fun setPointViewVisible(visible: Boolean) = this

    fun startTurning(interval: Long): ConvenientBanner<T> {
        this.interval = interval
        removeCallbacks(turn)
        postDelayed(turn, interval)
        return this
    }

    fun stopTurning() = removeCallbacks(turn)

    fun setCanLoop(canLoop: Boolean) {
        this.canLoop = canLoop
    }

    fun setOnItemClickListener(listener: (Int) -> Unit): ConvenientBanner<T> {
        itemClick = listener
        return this
    }

    private fun show(position: Int) {
        val data = datas?.getOrNull(position) ?: return
        this.position = position
        page?.let { creator?.updateUI(it, position, data) }
    }
}
