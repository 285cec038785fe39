/*
 * Draws a light bitmap that sweeps from left to right across the view, clipped to the rounded
 * corners set by setRadius. playAnimation drives progress from 0 to 1 over and over, and each step
 * redraws the view.
 */
package com.dorvarex.girgir.revenue.streamlight.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** A light that sweeps across the banner: [bitmap] drawn at the sweep's place, clipped to rounded corners. */
class ScanLightView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var bitmap: Bitmap? = null
        set(value) { field = value; invalidate() }

    private val radii = FloatArray(8)
    private var progress = 0f
    private var animator: ValueAnimator? = null

    fun setRadius(leftTop: Int, rightTop: Int, rightBottom: Int, leftBottom: Int) {
        // addRoundRect needs eight floats, an x and y pair per corner in the order top-left,
        // top-right, bottom-right, bottom-left, so each radius is written twice.
        listOf(leftTop, rightTop, rightBottom, leftBottom).forEachIndexed { i, r -> radii[i * 2] = r.toFloat(); radii[i * 2 + 1] = r.toFloat() }
        invalidate()
    }

    /** Sweeps once every [duration] ms after [delay] ms, until paused. */
    fun playAnimation(duration: Long, delay: Long) {
        // The running animator is cancelled first, so only one sweep drives progress.
        pauseAnimation()
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration).apply {
            startDelay = delay
            // startDelay applies only before the first sweep; the repeats follow each other with
            // no pause.
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun pauseAnimation() {
        animator?.cancel()
        animator = null
    }

    val isPlaying get() = animator != null

    override fun onDraw(canvas: Canvas) {
        val light = bitmap ?: return
        canvas.save()
        canvas.clipPath(Path().apply { addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radii, Path.Direction.CW) })
        // x runs from -bitmap width at progress 0 to the view width at 1, so the light enters
        // fully off the left and leaves fully off the right. For example, width 300 and bitmap 100
        // give -100, 100 and 300 at progress 0, 0.5 and 1.
        canvas.drawBitmap(light, (width + light.width) * progress - light.width, 0f, null)
        canvas.restore()
    }
}
