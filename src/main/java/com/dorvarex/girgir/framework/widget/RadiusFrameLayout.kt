/*
 * Clips the layout and its children to a rounded rectangle of radius pixels. The outline provider
 * reads the current radius each time the outline is rebuilt.
 */
package com.dorvarex.girgir.framework.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/** A FrameLayout whose content is clipped to rounded corners of [radius] px. */
open class RadiusFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    var radius = 0f
        set(value) {
            field = value
            // A radius of 0 or below turns clipping off, which leaves square corners.
            clipToOutline = value > 0
            invalidateOutline()
        }

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }
}
