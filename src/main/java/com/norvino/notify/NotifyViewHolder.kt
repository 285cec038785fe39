package com.norvino.notify

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The frame of a notification; swipe to close unless disabled. */
class NotifyViewHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var swipeEnabled = true
        private set

    fun setEnableSwipe(enable: Boolean) {
        swipeEnabled = enable
    }
}
