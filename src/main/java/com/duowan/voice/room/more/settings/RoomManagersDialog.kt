/*
 * Loads the room's users by role through LiveSdk and lists the names of those holding role 200 or
 * 150 in a plain dialog; the names are not clickable.
 */
package com.duowan.voice.room.more.settings

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.duowan.voice.videochat.R
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import tv.athena.live.ILiveCallback
import tv.athena.livesdk.LiveSdk

/** The room's managers (roles 200 and 150). */
class RoomManagersDialog {
    /**
     * Stays 0 unless setRoomId is called before show.
     */
    private var roomId = 0L

    fun setRoomId(roomId: Long) {
        this.roomId = roomId
    }

    fun show(activity: Activity) {
        LiveSdk.repo().getChannelUserByRole(roomId, object : ILiveCallback<Lpfm2ClientChannel.GetChannelUserByRoleResp> {
            override fun onDataLoaded(result: Lpfm2ClientChannel.GetChannelUserByRoleResp) {
                // A user is listed once, however many of the two roles they hold.
                val managers = result.users.filter { it.roleId.any { role -> role == 200 || role == 150 } }
                AlertDialog.Builder(activity)
                    .setTitle(R.string.more_managers)
                    .setItems(managers.map { it.user.nickName }.toTypedArray(), null)
                    .setPositiveButton(R.string.room_password_confirm, null)
                    .show()
            }

            // A failed load shows nothing.
            override fun onDataNotAvailable(errno: Int, desc: String) = Unit
        })
    }
}
