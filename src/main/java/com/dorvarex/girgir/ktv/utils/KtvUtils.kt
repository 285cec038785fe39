package com.dorvarex.girgir.ktv.utils

import android.view.View
import android.widget.ImageView
import androidx.annotation.StringRes
import tv.athena.util.ufc9a_2

object DimensUtils {
    fun dp2px(dp: Float): Int = (dp * ufc9a_2.ﶻ().resources.displayMetrics.density + 0.5f).toInt()
}

object ResourceUtils {
    fun getString(@StringRes id: Int): String = ufc9a_2.ﶻ().getString(id)
}

/** Time formatting for the player area. */
object PropUsedMultipleMessage {
    /** Seconds as mm:ss, e.g. 75 gives 01:15. */
    fun formatTime(seconds: Long): String = String.format("%02d:%02d", seconds / 60, seconds % 60)
}

/**
 * No image loader is in the build: the view keeps the url as its tag and shows no image.
 */
object GlideUtils {
    fun loadImage(view: ImageView?, url: String?) {
        view?.tag = url
        view?.setImageDrawable(null)
    }
}

/** A click listener that ignores a second tap within 500 ms. */
fun View.adjustClick(block: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - last >= 500) {
            last = now
            block(it)
        }
    }
}
