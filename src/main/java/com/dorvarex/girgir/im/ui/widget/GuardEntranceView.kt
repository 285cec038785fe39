package com.dorvarex.girgir.im.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** The guard entry of the chat: a tap on it, or on its invite button, goes to its listener. */
class GuardEntranceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setClickInviteGuardListen(listener: () -> Unit) {
        getChildAt(0)?.setOnClickListener { listener() }
    }

    fun setClickGuardListen(listener: () -> Unit) {
        setOnClickListener { listener() }
    }
}
