package com.duowan.voice.videochat.revenue.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.duowan.voice.videochat.R

/** The face-mask call's low-balance tip: a tap quick-charges; its style says how soon the balance runs out. */
class FaceMaskBalanceTipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    var currentStyle = Companion.Style.STYLE_OF_FIRST_TIP
        private set

    fun setQuickChargeHandler(handler: () -> Unit) = setOnClickListener { handler() }

    fun performStyle(style: Companion.Style) {
        currentStyle = style
        setText(if (style == Companion.Style.STYLE_OF_FIRST_TIP) R.string.face_mask_balance_first_tip else R.string.face_mask_balance_second_tip)
        visibility = VISIBLE
    }

    companion object {
        /** The first tip (a minute left) and the second (half a minute). */
        enum class Style { STYLE_OF_FIRST_TIP, STYLE_OF_SECOND_TIP }
    }
}
