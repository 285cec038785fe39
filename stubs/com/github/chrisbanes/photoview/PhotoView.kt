// Stand-in for the PhotoView library (JitPack only): an image view that reports a tap on the
// photo, with its place relative to the view; no zoom.
package com.github.chrisbanes.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

fun interface OnPhotoTapListener {
    fun onPhotoTap(view: ImageView, x: Float, y: Float)
}

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private var lastX = 0.5f
    private var lastY = 0.5f

    @SuppressLint("ClickableViewAccessibility")
    fun setOnPhotoTapListener(listener: OnPhotoTapListener?) {
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN && width > 0 && height > 0) {
                lastX = event.x / width
                lastY = event.y / height
            }
            false
        }
        setOnClickListener { listener?.onPhotoTap(this, lastX, lastY) }
    }
}
