package com.dorvarex.girgir.im.ui.chat.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** The entry to the other user's moments, shown when the chat was opened from one. */
class DynamicView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var uid = 0L
        private set

    fun updateView(uid: Long, fromDynamic: Boolean) {
        this.uid = uid
        visibility = if (fromDynamic) View.VISIBLE else View.GONE
    }
}
