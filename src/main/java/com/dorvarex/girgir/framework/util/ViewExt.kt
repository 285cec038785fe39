/*
 * Visibility, null-Boolean and margin shortcuts; hide and setVisible delegate to gone and visible.
 */
package com.dorvarex.girgir.framework.util

import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun Boolean?.orFalse(): Boolean = this ?: false

fun dp2px(dp: Int): Int = BooleanUtil.dp2px(dp)

fun View.visible() {
    visibility = View.VISIBLE
}
fun View.hide() = gone()

fun View.setVisible() = visible()

/**
 * The Float is truncated, not rounded: 12.9 becomes 12 px.
 */
fun View.setMarginTop(top: Float) = ViewMarginUtil.setMarginTop(this, top.toInt())

fun View.setMarginBottom(bottom: Int) = ViewMarginUtil.setBottomMargin(this, bottom)
