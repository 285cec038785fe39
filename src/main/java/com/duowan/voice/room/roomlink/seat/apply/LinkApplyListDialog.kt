/*
 * Shows a plain alert with the room's number of waiting seat applications, read once when shown (0
 * when the link room has no value); a null activity shows nothing.
 */
package com.duowan.voice.room.roomlink.seat.apply

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.duowan.voice.videochat.R
import com.duowan.voice.zeus.ZeusRoom

/** The seat applications waiting (the user's among them). */
class LinkApplyListDialog {
    fun show(activity: Activity?) {
        activity ?: return
        AlertDialog.Builder(activity)
            .setTitle(R.string.link_applying)
            .setMessage(activity.getString(R.string.link_apply_tip, ZeusRoom.linkRoomLD().value?.allApplyCount ?: 0))
            .setPositiveButton(R.string.room_password_confirm, null)
            .show()
    }
}
