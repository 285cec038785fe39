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
 * VoiceSeatView each, for the seat count of the room's kind; the rows start at the seat area's
 * top, over the video layout behind them.
 */
class SeatListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val seats = ArrayList<SeatView>()
    private var seatType: BusinessType? = null

    /** Where the seats' video is drawn (video rooms). */
    val videoLayout = FrameLayout(context)

    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        addView(videoLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(rows, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Lays out [type]'s seats (a new kind replaces the old seats). */
    fun setSeatType(type: BusinessType) {
        val count = SeatCountProvider.getSeatCount(type)
        if (seatType == type && seats.size == count) return
        seatType = type
        seats.clear()
        rows.removeAllViews()
        rows.layoutParams = (rows.layoutParams as LayoutParams).apply { topMargin = getSeatListTop(type).toInt() }
        var row: LinearLayout? = null
        for (index in 1..count) {
            if (index == 1 || (index - 2) % 4 == 0) {
                row = LinearLayout(context).also { rows.addView(it, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
            }
            val seat = VoiceSeatView(context).apply { this.index = index; isHost = index == 1; updateSeatType(type) }
            seats.add(seat)
            row!!.addView(seat, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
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
