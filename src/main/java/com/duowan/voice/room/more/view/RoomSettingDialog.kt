/*
 * Shows a form of two text fields filled from setData's title and notice. On confirm it passes the
 * edited texts to the listener, together with the mic and mode values that setData stored,
 * unchanged. Call setData before show; dismiss closes the last dialog shown.
 */
package com.duowan.voice.room.more.view

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType

/** The room's settings: its title and notice (the other choices are kept as they are). */
class RoomSettingDialog {
    interface RoomSettingClickListener {
        fun onConfirmClick(roomTitle: String, roomNotice: String, isUpFree: Boolean, autoUpMic: Boolean, quickJoin: Boolean, targetBusinessType: Int)
    }

    private var listener: RoomSettingClickListener? = null
    private var title = ""
    private var notice = ""
    private var isUpFree = false
    private var quickJoin = false
    private var autoUpMic = false
    /**
     * Sent as the target type when setData was never called.
     */
    private var liveBzType = 1
    private var dialog: AlertDialog? = null

    fun setListener(listener: RoomSettingClickListener?) {
        this.listener = listener
    }

    /**
     * Takes isUpFree, quickJoin, autoUpMic in that order, while onConfirmClick receives autoUpMic
     * before quickJoin; keep both orders matched when passing values through.
     */
    fun setData(title: String, notice: String, isUpFree: Boolean, quickJoin: Boolean, autoUpMic: Boolean, businessType: BusinessType, liveBzType: Int, extInfo: String?) {
        this.title = title
        this.notice = notice
        this.isUpFree = isUpFree
        this.quickJoin = quickJoin
        this.autoUpMic = autoUpMic
        this.liveBzType = liveBzType
    }

    fun show(activity: Activity) {
        val titleField = EditText(activity).apply { setText(title) }
        val noticeField = EditText(activity).apply { setText(notice) }
        val form = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(titleField); addView(noticeField) }
        // The confirm lambda reads the stored values when it is tapped, so a setData after show
        // changes what is sent; the cancel button only closes the dialog.
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.more_room_setting)
            .setView(form)
            .setPositiveButton(R.string.room_password_confirm) { _, _ ->
                listener?.onConfirmClick(titleField.text.toString(), noticeField.text.toString(), isUpFree, autoUpMic, quickJoin, liveBzType)
            }
            .setNegativeButton(R.string.room_password_cancel, null)
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
