/*
 * Resizes a view or sets its top margin, and does nothing when the view, its params or its margin
 * params are missing.
 */
package com.dorvarex.girgir.framework.util

import android.view.View
import android.view.ViewGroup

/** Sets a view's layout size and margins. */
object ViewLayoutUtil {
    @JvmStatic
    fun setSize(view: View?, width: Int, height: Int) {
        val params = view?.layoutParams ?: return
        params.width = width
        params.height = height
        // Reassigning the params makes the view request a new layout.
        view.layoutParams = params
    }

    @JvmStatic
    fun setTopMargin(view: View?, top: Float) {
        val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.topMargin = top.toInt()
        view.layoutParams = params
    }
}
