package com.dorvarex.girgir.framework.dataconfig

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.dorvarex.girgir.framework.glide.GlideUtilsKt

/** The server-configured look of pages (icons by URL); an empty URL keeps the built-in image. */
object DataConfigManager {
    class HomeConfig(var home_recommendStrikeUpIcon: String = "")
    class DataConfig(val home: HomeConfig = HomeConfig())

    private val config = DataConfig()

    @JvmStatic
    fun getConfig() = config
}

fun ImageView.loadImageFromConfig(url: String?, @DrawableRes default: Int) = GlideUtilsKt.loadImage(this, url, placeholder = default)
