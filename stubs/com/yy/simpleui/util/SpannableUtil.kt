// Stand-in for the simple-UI library (not available): builds a text of plain and spanned parts.
package com.yy.simpleui.util

import android.text.SpannableStringBuilder
import android.text.Spanned

class SpannableUtil private constructor() {
    private val builder = SpannableStringBuilder()

    /** Adds [text], covered by [span] when one is given. */
    fun append(text: CharSequence, span: Any? = null) = apply {
        val start = builder.length
        builder.append(text)
        if (span != null) builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun build(): CharSequence = builder

    companion object {
        @JvmStatic
        fun newInstance() = SpannableUtil()
    }
}
