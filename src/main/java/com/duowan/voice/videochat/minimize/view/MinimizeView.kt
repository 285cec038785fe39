package com.duowan.voice.videochat.minimize.view

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.LinkStatus

/** The minimized call: the peer's video (or the call's state), its time, and a close button; a tap on the card restores the call. */
class MinimizeView(context: Context) : FrameLayout(context) {
    private val status: TextView
    private var videoShown = false
    private var cameraOff = false
    private var maskCover = false

    init {
        LayoutInflater.from(context).inflate(R.layout.video_chat_minimize_view, this, true)
        status = findViewById(R.id.tv_minimize_status)
    }

    /**
     * A video call shows a portrait card, an audio call a small square; at the end edge, 80dp above
     * its middle, clear of the title bars, the profile's follow and card buttons, the chat's
     * activity banner and the bottom bars.
     */
    fun updateSize(isVideo: Boolean) {
        val width = DimensionUtil.dp2px(if (isVideo) 90f else 70f)
        layoutParams = LayoutParams(width, if (isVideo) width * 16 / 9 else width, Gravity.CENTER_VERTICAL or Gravity.END).apply { bottomMargin = DimensionUtil.dp2px(80f) }
    }

    fun updateByLinkStatus(linkStatus: LinkStatus?, isVideo: Boolean, isCaller: Boolean) {
        status.text = when (linkStatus) {
            LinkStatus.LIVING -> context.getString(R.string.video_chat_living)
            LinkStatus.END -> context.getString(R.string.video_chat_end)
            else -> context.getString(if (isCaller) R.string.video_chat_calling
                else if (isVideo) R.string.video_chat_invite_video else R.string.video_chat_invite_audio)
        }
        videoShown = isVideo && linkStatus == LinkStatus.LIVING
        updateCover()
    }

    /** [millis] of the call so far, as mm:ss. */
    fun updateStartLiveTime(millis: Long, isVideo: Boolean) {
        val seconds = millis / 1000
        status.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    fun updateCameraStatus(open: Boolean) {
        cameraOff = !open
        updateCover()
    }

    fun updateMaskCoverStatus(display: Boolean) {
        maskCover = display
        updateCover()
    }

    /** The peer's video is covered when not in a live video call, with their camera off, or masked. */
    private fun updateCover() {
        findViewById<View>(R.id.v_minimize_cover)?.visibility = if (videoShown && !cameraOff && !maskCover) GONE else VISIBLE
    }
}
