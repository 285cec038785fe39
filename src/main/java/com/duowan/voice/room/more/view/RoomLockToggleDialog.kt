/*
 * Shows a numeric password prompt and, on confirm, asks ZeusRoomRepo to lock room roomId with that
 * password. The password listener runs only when the reply's code is 0, and a failed request shows
 * its description as a toast.
 */
package com.duowan.voice.room.more.view

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorvarex.girgir.framework.util.ToastUtil
import com.duowan.voice.videochat.R
import com.duowan.voice.zeus.repo.ZeusRoomRepo
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import tv.athena.live.ILiveCallback

/** Locks the room with a password the user types; the listener gets the password once it is set. */
class RoomLockToggleDialog {
    private var type = TYPE_SETUP_PASSWORD
    /**
     * Stays 0 unless setRoomId is called before show; it is sent as a decimal string.
     */
    private var roomId = 0L
    private var onPassword: ((String) -> Unit)? = null
    /**
     * Holds the last shown prompt so that dismiss can close it.
     */
    private var dialog: AlertDialog? = null

    fun setType(type: Int) {
        this.type = type
    }

    fun setRoomId(roomId: Long) {
        this.roomId = roomId
    }

    fun setOnPasswordListener(listener: (String) -> Unit) {
        onPassword = listener
    }

    fun show(activity: Activity) {
        // Digits only, masked.
        val input = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.room_password_setup_title)
            .setView(input)
            .setPositiveButton(R.string.room_password_confirm) { _, _ -> lock(input.text.toString()) }
            .setNegativeButton(R.string.room_password_cancel, null)
            .show()
    }

    private fun lock(password: String) {
        // An empty entry sends nothing, though the dialog still closes on confirm.
        if (password.isEmpty()) return
        ZeusRoomRepo.updateRoomStatus(true, roomId.toString(), password, object : ILiveCallback<Lpfm2ClientChannel.UnlockRoomRsp> {
            override fun onDataLoaded(result: Lpfm2ClientChannel.UnlockRoomRsp) {
                // A non-zero code is ignored without any message.
                if (result.base.code == 0) onPassword?.invoke(password)
            }

            override fun onDataNotAvailable(errno: Int, desc: String) = ToastUtil.showTextToast(desc)
        })
    }

    fun dismiss() {
        // Does nothing if show was never called.
        dialog?.dismiss()
    }

    companion object {
        private const val TYPE_SETUP_PASSWORD = 1

        fun typeSetupPassword() = TYPE_SETUP_PASSWORD
    }
}
