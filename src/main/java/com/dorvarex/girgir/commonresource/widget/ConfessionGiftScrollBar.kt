package com.dorvarex.girgir.commonresource.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** The bar that shows the confession gifts sent around; shown by [initShow], hidden by [hideSelf]. */
class ConfessionGiftScrollBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun initShow() {
        visibility = View.VISIBLE
    }

    fun hideSelf() {
        visibility = View.GONE
    }

    /** A tap on the bar's right button (the send-a-confession-gift popup). */
    fun setRightBtnClickListener(listener: () -> Unit) = setOnClickListener { listener() }
}
