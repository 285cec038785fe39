package com.norvino.voicegroup.util

import android.widget.ImageView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt

/** Loads the voice groups' images through the app's image loader. */
object ImageLoader {
    fun load(url: String?, view: ImageView) = GlideUtilsKt.loadImage(view, url)

    /** The image at [url] in [view], scaled to about [width]x[height] dp; [radius] and [placeholder] are the caller's look, not drawn here. */
    fun loadImage(url: String?, view: ImageView, radius: Int, width: Int, height: Int, placeholder: Boolean = true) =
        GlideUtilsKt.loadImage(view, url, ScreenUtils.dp(width.toFloat()), ScreenUtils.dp(height.toFloat()))
}
