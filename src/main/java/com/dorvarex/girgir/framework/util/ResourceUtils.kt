package com.dorvarex.girgir.framework.util

import androidx.annotation.StringRes

/** The app's resources outside a view. */
object ResourceUtils {
    @JvmStatic
    fun getString(@StringRes id: Int): String = ActivityTracker.context.getString(id)
}
