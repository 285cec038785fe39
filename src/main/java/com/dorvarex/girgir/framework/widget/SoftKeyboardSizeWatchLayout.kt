package com.dorvarex.girgir.framework.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A layout whose listeners hear the soft keyboard open (with its height) and close. */
class SoftKeyboardSizeWatchLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface OnResizeListener {
        fun onSoftPop(height: Int)
        fun onSoftClose()
    }
}
