package com.dorvarex.girgir.commonresource.util

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.dorvarex.girgir.framework.util.DrawableUtil

/** 按资源 id 取应用的文字、颜色和图片 */
object ResourceStrings {
    fun getString(resId: Int): String = DrawableUtil.appContext!!.getString(resId)

    fun getColor(resId: Int): Int = ContextCompat.getColor(DrawableUtil.appContext!!, resId)

    fun getDrawable(resId: Int): Drawable? = ContextCompat.getDrawable(DrawableUtil.appContext!!, resId)
}
