/*
 * Clips the image to an oval that fills the view's bounds, so a square view shows a circle.
 */
package com.dorvarex.girgir.ktv.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView

/** An image clipped to a circle. */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    init {
        outlineProvider = object : ViewOutlineProvider() {
            // Uses the current width and height, so the oval follows the view's size.
            override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
        }
        clipToOutline = true
    }
}
