/*
 * Reads strings, colors and drawables through ActivityTracker.context, so the values follow that
 * context's configuration.
 */
package com.dorvarex.girgir.commonresource.util

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.dorvarex.girgir.framework.util.ActivityTracker

/** The app's resources, read without a screen's context. */
object ResourceStrings {
    /**
     * Without args the string is returned without formatting, so a literal % in it is left as it
     * is.
     */
    @JvmStatic
    fun getString(id: Int, vararg args: Any): String =
        if (args.isEmpty()) ActivityTracker.context.getString(id) else ActivityTracker.context.getString(id, *args)

    @JvmStatic
    fun getColor(id: Int): Int = ContextCompat.getColor(ActivityTracker.context, id)

    @JvmStatic
    fun getDrawable(id: Int): Drawable? = ContextCompat.getDrawable(ActivityTracker.context, id)
}
