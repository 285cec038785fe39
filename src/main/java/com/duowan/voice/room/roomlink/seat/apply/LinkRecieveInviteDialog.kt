/*
 * Shows a seat invitation as an alert that back and outside taps cannot close. setData only stores
 * the two callbacks, and show calls one of them, with false, for the button pressed. setData must
 * therefore come before show, or both buttons do nothing.
 */
package com.duowan.voice.room.roomlink.seat.apply

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.duowan.voice.videochat.R
import com.girgir.proto.nano.GirgirLiveplay
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect

/** A seat invitation: the user takes the seat or refuses it. */
class LinkRecieveInviteDialog {
    private var onAccept: ((Boolean) -> Unit)? = null
    private var onRefuse: ((Boolean) -> Unit)? = null

    /**
     * Returns this dialog so show can be chained after it; of its arguments, only the two
     * callbacks are kept.
     */
    fun setData(invite: Lpfm2ClientInterconnect.LinkInvite, microInfo: GirgirLiveplay.QueryMicroInfoResp?, liveMode: Int,
                accept: (Boolean) -> Unit, refuse: (Boolean) -> Unit) = apply {
        onAccept = accept
        onRefuse = refuse
    }

    fun show(activity: Activity?) {
        activity ?: return
        AlertDialog.Builder(activity)
            .setMessage(R.string.link_invite_tip)
            .setPositiveButton(R.string.link_invite_accept) { _, _ -> onAccept?.invoke(false) }
            .setNegativeButton(R.string.link_invite_refuse) { _, _ -> onRefuse?.invoke(false) }
            .setCancelable(false)
            .show()
    }
}
