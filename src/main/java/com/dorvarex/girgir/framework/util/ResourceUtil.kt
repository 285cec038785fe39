/*
 * Looks up strings through ActivityTracker.context, which must be set first.
 */
package com.dorvarex.girgir.framework.util

import androidx.annotation.StringRes

/** The app's resources. */
object ResourceUtil {
    @JvmStatic
    fun getString(@StringRes resId: Int): String = ActivityTracker.context.getString(resId)
}
