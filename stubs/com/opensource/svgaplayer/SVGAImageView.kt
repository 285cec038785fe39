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

    /** How often an animation plays; 0 loops for ever. */
    var loops = 0

    var videoItem: SVGAVideoEntity? = null
        private set

    fun setVideoItem(item: SVGAVideoEntity?) {
        videoItem = item
    }
    var callback: SVGACallback? = null

    fun startAnimation() {
        isAnimating = true
    }

    fun stopAnimation(clear: Boolean = false) {
        isAnimating = false
        if (clear) setImageDrawable(null)
    }
}
