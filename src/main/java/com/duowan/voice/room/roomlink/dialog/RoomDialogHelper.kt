package com.duowan.voice.room.roomlink.dialog

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.duowan.voice.room.operate.RoomConsole
import com.duowan.voice.videochat.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The seat grid's dialogs. */
class RoomDialogHelper {
    /** Asks before the user leaves their seat. */
    fun showLeaveDialog(context: Context, onLeave: () -> Unit) {
        AlertDialog.Builder(context)
            .setMessage(R.string.link_leave_confirm)
            .setPositiveButton(R.string.room_password_confirm) { _, _ -> onLeave() }
            .setNegativeButton(R.string.room_password_cancel, null)
            .show()
    }

    /** The room closes at [timeStamp] (ms); [onClose] once the user read it. */
    fun showTimeStampDialog(timeStamp: Long, context: Context, onClose: () -> Unit) {
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timeStamp))
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.room_close_at, time))
            .setPositiveButton(R.string.room_password_confirm) { _, _ -> onClose() }
            .setCancelable(false)
            .show()
    }

    fun showTipDialog(activity: Activity, tips: String) {
        AlertDialog.Builder(activity).setMessage(tips).setPositiveButton(R.string.room_password_confirm, null).show()
    }

    /** Offers the user a seat ([applyPosition], or the first free one when 0) while [applyCount] others apply. */
    fun showApplyLinkDialog(activity: Activity, from: String, applyPosition: Int?, applyCount: Int, needPay: Boolean) {
        val message = activity.getString(if (needPay) R.string.link_apply_pay_tip else R.string.link_apply_tip, applyCount)
        AlertDialog.Builder(activity)
            .setTitle(R.string.room_apply_female)
            .setMessage(message)
            .setPositiveButton(R.string.room_password_confirm) { _, _ -> RoomConsole.applyLink(from, applyPosition ?: 0) }
            .setNegativeButton(R.string.room_password_cancel, null)
            .show()
    }
}
