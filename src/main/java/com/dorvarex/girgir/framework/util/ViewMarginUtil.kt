package com.dorvarex.girgir.framework.util

import android.view.View
import android.view.ViewGroup

object ViewMarginUtil {
    @JvmStatic
    fun setBottomMargin(view: View?, bottom: Int) {
        val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.bottomMargin = bottom
        view.layoutParams = params
    }
}
