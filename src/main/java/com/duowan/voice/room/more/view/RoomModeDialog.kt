/*
 * Shows a single-choice dialog over the modes given to setData, starting on the current one, and
 * on confirm passes the chosen mode to the listener; call setData before show, and dismiss closes
 * the last dialog shown.
 */
package com.duowan.voice.room.more.view

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.duowan.voice.videochat.R

/** Picks the room's mode (its liveBzType) among the ones offered. */
class RoomModeDialog {
    interface RoomModeClickListener {
        fun onConfirmClick(targetBzType: Int)
    }

    private var listener: RoomModeClickListener? = null
    private var current = 0
    private var types: List<Int> = emptyList()
    private var dialog: AlertDialog? = null

    fun setListener(listener: RoomModeClickListener?) {
        this.listener = listener
    }

    fun setData(current: Int, types: List<Int>) {
        this.current = current
        this.types = types
    }

    fun show(activity: Activity) {
        // Stays at current until an item is tapped, so confirming without a tap returns the
        // current mode; if current is not in types, indexOf gives -1 and no item starts checked.
        var picked = current
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.more_room_mode)
            .setSingleChoiceItems(types.map { activity.getString(R.string.room_mode_name, it) }.toTypedArray(), types.indexOf(current)) { _, which -> picked = types[which] }
            .setPositiveButton(R.string.room_password_confirm) { _, _ -> listener?.onConfirmClick(picked) }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
