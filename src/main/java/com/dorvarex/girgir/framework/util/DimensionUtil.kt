package com.dorvarex.girgir.framework.util

import android.app.Activity
import android.view.ViewGroup

/** Sizes of the screen's parts. */
object DimensionUtil {
    @JvmStatic
    fun getStatusBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    /** Keeps the content clear of a transparent status bar. */
    @JvmStatic
    fun adjustStatusBar(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        content.setPadding(content.paddingLeft, getStatusBarHeight(activity), content.paddingRight, content.paddingBottom)
    }

    @JvmStatic
    fun dp2px(dp: Int): Int = BooleanUtil.dp2px(dp)

    fun getScreenWidth(): Int = ActivityTracker.context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = ActivityTracker.context.resources.displayMetrics.heightPixels
}
