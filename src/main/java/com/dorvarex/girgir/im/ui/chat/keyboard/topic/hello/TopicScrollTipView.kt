/*
 * Shows a one-based position over a total and redraws whenever either value is set, so index 2 of
 * 5 shows "3/5"; a total of zero shows nothing.
 */
package com.dorvarex.girgir.im.ui.chat.keyboard.topic.hello

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Where the topic preview is: the page shown of all pages. */
class TopicScrollTipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var sum = 0
    var curIndex = 0
        private set

    fun setSum(sum: Int) {
        this.sum = sum
        show()
    }

    fun setCurIndex(index: Int) {
        curIndex = index
        show()
    }

    private fun show() {
        text = if (sum == 0) "" else "${curIndex + 1}/$sum"
    }
}
