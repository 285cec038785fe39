// Stand-in for the SVGA animation player (JitPack only, not available): an image view that keeps
// whether its animation runs; it draws its image only.
package com.opensource.svgaplayer

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class SVGAImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    var isAnimating = false
        private set

    /** How many times an animation plays (0: until stopped), and who is told of its frames and end. */
    var loops = 0
    var callback: SVGACallback? = null

    fun startAnimation() {
        isAnimating = true
    }

    fun stopAnimation(clear: Boolean = false) {
        isAnimating = false
        if (clear) setImageDrawable(null)
    }
}
