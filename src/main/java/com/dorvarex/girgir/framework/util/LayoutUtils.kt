package com.dorvarex.girgir.framework.util

import android.view.View
import androidx.core.text.TextUtilsCompat
import java.util.Locale

/** Layout direction of the device's language. */
object LayoutUtils {
    @JvmStatic
    fun isRtl(): Boolean = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}

/** This many dp in px. */
val Int.dp: Int get() = BooleanUtil.dp2px(this)
