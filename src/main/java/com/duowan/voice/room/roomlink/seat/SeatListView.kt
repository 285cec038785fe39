package com.duowan.voice.room.roomlink.seat

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.zeus.manager.SeatCountProvider

/**
 * The room's mic seats: the host seat (index 1) first, then the others in rows of four, one
 * VoiceSeatView each, for the seat count of the room's kind.
 */
class SeatListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val seats = ArrayList<SeatView>()

    /** Where the seats' video is drawn (video rooms). */
    val videoLayout = FrameLayout(context)

    init {
        orientation = VERTICAL
        addView(videoLayout, LayoutParams(LayoutParams.MATCH_PARENT, 0))
    }

    /** Lays out [type]'s seats (a new kind replaces the old seats). */
    fun setSeatType(type: BusinessType) {
        val count = SeatCountProvider.getSeatCount(type)
        if (seats.size == count) return
        seats.forEach { (it.parent as? LinearLayout)?.removeView(it) }
        seats.clear()
        removeAllViews()
        addView(videoLayout, LayoutParams(LayoutParams.MATCH_PARENT, 0))
        var row: LinearLayout? = null
        for (index in 1..count) {
            if (index == 1 || (index - 2) % 4 == 0) {
                row = LinearLayout(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
            }
            val seat = VoiceSeatView(context).apply { this.index = index; isHost = index == 1; updateSeatType(type) }
            seats.add(seat)
            row!!.addView(seat, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun getSeatViewList(): List<SeatView> = seats

    fun getHostSeatView(): SeatView? = seats.firstOrNull { it.isHost }

    fun visibleVideoShadeLayout() {
        videoLayout.visibility = VISIBLE
    }

    companion object {
        /** The seat area's height to width. */
        @JvmStatic
        fun getSeatRatio(type: BusinessType): Float = (1 + (SeatCountProvider.getSeatCount(type) + 2) / 4) * 0.3f

        /** The seat area's top (px): a share of the screen height. */
        @JvmStatic
        fun getSeatListTop(type: BusinessType): Float = DimensionUtil.screenHeight() * if (type.isKtvRoom()) 0.35f else 0.2f
    }
}
