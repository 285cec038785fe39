/*
 * Converts dp to pixels and reads screen and status-bar sizes from resources. Every dp overload
 * ends in the same rounding formula, and the ones without an Activity read
 * ActivityTracker.context, so a context must be set first.
 */
package com.dorvarex.girgir.framework.util

import android.app.Activity
import android.view.ViewGroup

/** Sizes of the screen's parts. */
object DimensionUtil {
    @JvmStatic
    val instance get() = this

    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    fun dp(dp: Float): Int = dpToPx(dp)

    fun dpToPxFloat(dp: Int): Float = dpToPx(dp).toFloat()

    @JvmStatic
    fun getStatusBarHeight(activity: Activity?): Int {
        activity ?: return 0
        // The system dimen is looked up by name; an id of 0 means there is none, so the height
        // falls back to 0.
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    /** Keeps the content clear of a transparent status bar. */
    @JvmStatic
    fun adjustStatusBar(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        // Replaces the first child's top padding rather than adding to it, so a second call does
        // not double it.
        content.setPadding(content.paddingLeft, getStatusBarHeight(activity), content.paddingRight, content.paddingBottom)
    }

    /**
     * Adds 0.5 before truncating in order to round: 10 dp at density 2.75 is 27.5 + 0.5, which
     * gives 28 px.
     */
    fun dpToPx(dp: Float): Int = (dp * ActivityTracker.context.resources.displayMetrics.density + 0.5f).toInt()

    fun dipToPx(dp: Int): Int = dpToPx(dp.toFloat())

    fun toPx(dp: Int): Int = dpToPx(dp.toFloat())

    fun getScreenWidth(): Int = ActivityTracker.context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = ActivityTracker.context.resources.displayMetrics.heightPixels

    @JvmStatic
    fun setStatusBarColor(activity: Activity, color: Int) {
        activity.window.statusBarColor = color
    }

    @JvmStatic
    fun dp2px(dp: Float): Int = (dp * ActivityTracker.context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dp2px(dp: Int): Int = dp2px(dp.toFloat())

    @JvmStatic
    fun screenWidth(): Int = getScreenWidth()

    @JvmStatic
    fun screenHeight(): Int = getScreenHeight()
}
