package com.dorvarex.girgir.framework.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/** The app's context and its resources. */
class DrawableUtil {
    companion object {
        /** The application's context; the Application sets it first thing. */
        @JvmField
        @Volatile
        var appContext: Context? = null

        val context: Context? get() = appContext

        fun getAppContext(): Context? = appContext

        fun getString(@StringRes id: Int): String = appContext!!.getString(id)

        fun getDrawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(appContext!!, id)

        fun Int.res2String(): String = getString(this)
    }
}
