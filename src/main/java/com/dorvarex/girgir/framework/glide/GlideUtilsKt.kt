package com.dorvarex.girgir.framework.glide

import android.content.Context
import log.Logger

/** The image loader's helpers. */
object GlideUtilsKt {
    /** Frees the loader's memory before the app exits; this build loads no images into a cache. */
    @JvmStatic
    fun clear(context: Context) {
        Logger.i("GlideUtilsKt", "clear $context")
    }
}
