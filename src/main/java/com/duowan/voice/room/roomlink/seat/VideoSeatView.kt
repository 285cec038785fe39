package com.duowan.voice.room.roomlink.seat

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A seat of a video room: a voice seat with a layout its user's video is drawn in. */
class VideoSeatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    VoiceSeatView(context, attrs, defStyleAttr) {
    val videoLayout = FrameLayout(context).also { addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    /** [uid] left the seat: its video is gone. */
    fun removeFollowObserve(uid: Long) {
        if (tag == uid) videoLayout.removeAllViews()
    }
}
