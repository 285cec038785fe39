/*
 * Sizes the popup to its content and makes it focusable and outside-touchable, so a tap outside it
 * closes it.
 */
package com.dorvarex.girgir.framework.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.PopupWindow

/** A wrap-content popup that closes on a touch outside it. */
open class BasePopupWindow(context: Context) : PopupWindow(context) {
    init {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        // Transparent, so only the content view's own background shows.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
