package com.duowan.voice.videochat.facemask

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.duowan.voice.videochat.R

/** The face-mask mode's layer over the call screen: the "you are masked" tip and the guide with its countdown. */
class FaceMaskView(context: Context) : FrameLayout(context) {
    private val tips = TextView(context).apply { setText(R.string.free_video_chat_face_masked_tips); isVisible = false }
    private val guide = TextView(context).apply { isVisible = false }

    init {
        addView(tips, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
        addView(guide, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun showFaceMaskTipsTv(show: Boolean) {
        tips.isVisible = show
    }

    /** Shows [tip] with the seconds left, one a second, and hides it when they are gone ([isCall]: the side that rang). */
    fun showFaceMaskGuideAnimation(tip: String?, isCall: Boolean, seconds: Int) {
        guide.isVisible = seconds > 0
        if (seconds <= 0) return
        guide.text = "$tip $seconds"
        postDelayed({ showFaceMaskGuideAnimation(tip, isCall, seconds - 1) }, 1000L)
    }
}
