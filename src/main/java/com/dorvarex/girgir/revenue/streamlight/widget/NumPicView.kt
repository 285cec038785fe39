package com.dorvarex.girgir.revenue.streamlight.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A number drawn in the banner's white (count, "x3") or yellow (combo) digits. */
open class NumPicView(context: Context, attrs: AttributeSet?, private val prefix: String) : AppCompatTextView(context, attrs) {
    var num = 0L
        private set

    fun parseNum(num: Long) {
        this.num = num
        text = "$prefix$num"
    }
}

class WhiteNumPicView(context: Context, attrs: AttributeSet?) : NumPicView(context, attrs, "x")

class YellowNumPicView(context: Context, attrs: AttributeSet?) : NumPicView(context, attrs, "")
