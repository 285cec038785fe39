package com.dorvarex.girgir.im.ui.chat.keyboard.record

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The record button of the first-message panel; a finished recording goes to the callback. */
class FirstRecordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var callback: ((String?, Int) -> Unit)? = null

    fun setCallback(callback: (String?, Int) -> Unit) {
        this.callback = callback
    }

    /** A recording of [duration] s at [path] is done. */
    fun onRecorded(path: String?, duration: Int) = callback?.invoke(path, duration)
}
