/*
 * Sets top or bottom margins. Each method returns silently unless the view has MarginLayoutParams,
 * and the Float overloads truncate, so 7.8 becomes 7 px.
 */
package com.dorvarex.girgir.framework.util

import android.view.View
import android.view.ViewGroup

object ViewMarginUtil {
    @JvmStatic
    fun setBottomMargin(view: View?, bottom: Int) {
        val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.bottomMargin = bottom
        // Writing the params back is what applies the change, because setLayoutParams triggers a
        // new layout.
        view.layoutParams = params
    }

    @JvmStatic
    fun setMarginBottom(view: View?, bottom: Int) = setBottomMargin(view, bottom)

    @JvmStatic
    fun setMarginBottom(view: View?, bottom: Float) = setBottomMargin(view, bottom.toInt())

    /** The bottom margin, as the chat list's margin above the input row. */
    @JvmStatic
    fun setMargin(view: View?, bottom: Float) = setBottomMargin(view, bottom.toInt())

    @JvmStatic
    fun setMarginTop(view: View?, top: Int) {
        val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.topMargin = top
        view.layoutParams = params
    }
}
