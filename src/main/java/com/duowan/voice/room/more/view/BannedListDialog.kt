/*
 * Fetches the room's text-disabled users from LiveSdk, lists their nicknames and hands the tapped
 * user's uid to the listener's unBlockUserSpeaker; the listener carries out the unban.
 */
package com.duowan.voice.room.more.view

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.duowan.voice.videochat.R
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import tv.athena.live.ILiveCallback
import tv.athena.livesdk.LiveSdk

/** The room's banned users: tapping one lifts the ban (told to the listener). */
class BannedListDialog {
    interface BannedListOptionClickListener {
        fun showUserCard(yyUid: Long, liveBzType: Int)
        /**
         * function receives the result; this dialog passes null, so it gets nothing back.
         */
        fun unBlockUserSpeaker(yyUid: Long, function: ((result: Boolean) -> Unit)?)
    }

    /**
     * Set only by newInstance, and passed to the request as a decimal string.
     */
    private var roomId = 0L
    /**
     * With no listener, tapping a name only closes the list.
     */
    private var listener: BannedListOptionClickListener? = null

    fun setListener(listener: BannedListOptionClickListener?) {
        this.listener = listener
    }

    /** Loads the banned users, then shows them. */
    fun show(activity: Activity) {
        LiveSdk.repo().getTextDisabledUserInfoList(roomId.toString(), object : ILiveCallback<Lpfm2ClientChannel.GetTextDisabledUserInfoListResp> {
            override fun onDataLoaded(result: Lpfm2ClientChannel.GetTextDisabledUserInfoListResp) {
                // The names and the click handler share this list, so the index which picks the
                // tapped user's uid.
                val users = result.users
                AlertDialog.Builder(activity)
                    .setTitle(R.string.more_banned_list)
                    .setItems(users.map { it.nickName }.toTypedArray()) { _, which -> listener?.unBlockUserSpeaker(users[which].uid, null) }
                    .setPositiveButton(R.string.room_password_confirm, null)
                    .show()
            }

            // Errors are dropped, and no dialog appears.
            override fun onDataNotAvailable(errno: Int, desc: String) = Unit
        })
    }

    companion object {
        fun newInstance(roomId: Long) = BannedListDialog().apply { this.roomId = roomId }
    }
}
