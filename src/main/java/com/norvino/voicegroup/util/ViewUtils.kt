package com.norvino.voicegroup.util

import android.view.View

/** Shows and hides the voice-group views. */
object ViewUtils {
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    fun hide(view: View) {
        view.visibility = View.GONE
    }
}
