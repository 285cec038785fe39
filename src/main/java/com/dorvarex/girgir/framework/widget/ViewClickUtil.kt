package com.dorvarex.girgir.framework.widget

import android.view.View

object ViewClickUtil {
    private const val TRIGGER_MS = 500L

    /** Runs block on a tap, ignoring taps within 500 ms of the last one taken. */
    @JvmStatic
    fun clickWithTrigger(view: View, block: (View) -> Unit) {
        var last = 0L
        view.setOnClickListener {
            val now = System.currentTimeMillis()
            if (now - last >= TRIGGER_MS) {
                last = now
                block(it)
            }
        }
    }

    @JvmStatic
    fun onClick(view: View, block: (View) -> Unit) = clickWithTrigger(view, block)

    fun throttleClick(view: View, block: (View) -> Unit) = clickWithTrigger(view, block)

    @JvmStatic
    fun onSingleClick(view: View, block: (View) -> Unit) = clickWithTrigger(view, block)
}

/** Runs block on a tap, ignoring taps within 500 ms of the last one taken. */
fun View.onViewClick(block: (View) -> Unit) = ViewClickUtil.clickWithTrigger(this, block)
