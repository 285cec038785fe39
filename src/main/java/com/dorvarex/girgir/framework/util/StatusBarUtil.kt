/*
 * Sets the status-bar color and icon shade through the decor view's system UI flags.
 * makeTransparent overwrites the flags outright, so any icon-shade call must come after it.
 */
package com.dorvarex.girgir.framework.util

import android.app.Activity
import android.graphics.Color
import android.view.View

/** The status bar's look. */
object StatusBarUtil {
    /** A transparent status bar over the content, with dark icons. */
    @JvmStatic
    fun initStatusBar(activity: Activity) {
        makeTransparent(activity)
        // Adds back the light-status flag that makeTransparent has just cleared; this flag is what
        // makes the icons dark.
        activity.window.decorView.systemUiVisibility =
            activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    @JvmStatic
    fun makeTransparent(activity: Activity) {
        activity.window.statusBarColor = Color.TRANSPARENT
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /** Light (white) status bar icons. */
    @JvmStatic
    fun setStatusBarLightContent(activity: Activity) {
        val decor = activity.window.decorView
        // Clears only the light-status bit and keeps the layout flags set by makeTransparent.
        decor.systemUiVisibility = decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    /** Dark status bar icons. */
    @JvmStatic
    fun setStatusBarDarkContent(activity: Activity) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
