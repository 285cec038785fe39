package com.dorvarex.girgir.framework.util

import android.graphics.Typeface
import tv.athena.util.ufc9a_2

/** Typefaces from the app's assets (fonts/[name]), loaded once; null when the asset is missing. */
object TypefaceUtil {
    private val cache = HashMap<String, Typeface?>()

    @JvmStatic
    fun getTypeface(name: String): Typeface? = cache.getOrPut(name) {
        runCatching { Typeface.createFromAsset(ufc9a_2.ﶻ().assets, "fonts/$name") }.getOrNull()
    }
}
