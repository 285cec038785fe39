/*
 * Holds the seat list and the apply-link texts. updateSeatType lays out a business type's seats,
 * applies the last empty-seat label again and reports where each seat sits. updateDefaultUI and
 * updateApplyLinkBtn set the texts, and two top-level extensions give seat views setter-style
 * calls.
 */
package com.duowan.voice.room.roomlink

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.duowan.voice.room.roomlink.seat.SeatListView
import com.duowan.voice.room.roomlink.seat.SeatView
import com.duowan.voice.room.roomlink.seat.VideoSeatView
import com.duowan.voice.room.roomlink.seat.VoiceSeatView
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.LinkStatus
import tv.athena.live.api.videoarea.VideoPositionWrapper

/** The room's seat grid and its apply button. */
class RoomLinkView(context: Context) : FrameLayout(context) {
    private val seatList: SeatListView
    /** The empty seats' last label, for seats laid out after it. */
    private var defaultUI: ((SeatView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_room_link, this)
        seatList = findViewById(R.id.seatListView)
    }

    /** The grid shows while the user is in the room. */
    fun updateLinkStatus(status: LinkStatus) {
        visibility = if (status == LinkStatus.LIVING) View.VISIBLE else View.GONE
    }

    /** Lays out [type]'s seats, then gives [onLaid] where each seat is. */
    fun updateSeatType(type: BusinessType, onLaid: (ArrayList<VideoPositionWrapper>) -> Unit) {
        seatList.setSeatType(type)
        // Applied again after the new layout, so seats that setSeatType lists get the same label
        // as before.
        defaultUI?.let { seatList.getSeatViewList().forEach(it) }
        // Each wrapper carries the seat's index and its left, top, width and height as the view
        // reports them.
        onLaid(seatList.getSeatViewList().mapTo(ArrayList()) { VideoPositionWrapper(it.index, it.left, it.top, it.width, it.height) })
    }

    fun updateApplyLinkBtn(isAdministrator: Boolean, isRoomOwner: Boolean, isApplying: Boolean?, isLinking: Boolean?,
                           applyCount: Int?, tip: String?, subTitle: String?) {
        // The count shows only to a manager or the owner, and only above zero: tip "Apply" with 3
        // applicants becomes "Apply(3)".
        val count = if ((isAdministrator || isRoomOwner) && (applyCount ?: 0) > 0) "($applyCount)" else ""
        // While the user is applying, the applying text replaces both tip and count.
        findViewById<TextView>(R.id.tv_apply_link).text = if (isApplying == true) context.getString(R.string.link_applying) else "${tip ?: ""}$count"
        findViewById<TextView>(R.id.tv_apply_link_sub).text = subTitle ?: ""
    }

    /** The empty seats' label and icon. */
    fun updateDefaultUI(isLinking: Boolean, text: String, subText: String, iconRes: Int) {
        defaultUI = { it.updateDefaultUI(isLinking, text, subText, iconRes) }
        // Stored first so later layouts reuse it, then applied to the seats already present.
        seatList.getSeatViewList().forEach(defaultUI!!)
    }

    fun stopAllSvga() {
        // Only voice seats have a speaking animation to stop; other seat views are skipped.
        seatList.getSeatViewList().forEach { (it as? VoiceSeatView)?.stopSpeakingAnimation() }
    }
}

fun SeatView.setOnSeatClickListener(listener: SeatView.OnSeatClickListener?) {
    onSeatClickListener = listener
}

fun VideoSeatView.setFirstFrameRenderCallbacked(rendered: Boolean) = updateFirstFrameRenderCallbacked(rendered)
