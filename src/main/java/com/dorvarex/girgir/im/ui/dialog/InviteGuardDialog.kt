package com.dorvarex.girgir.im.ui.dialog

import com.girgir.proto.relation.nano.Guard

/** Lists the guard gifts the other user may be invited to send; choosing one goes to the listener. */
class InviteGuardDialog : TextDialog() {
    interface OnInviteListener {
        fun onInvite(guardGiftInfo: Guard.GuardGiftInfo?) {}
    }

    private var uid = 0L
    private var relation: Guard.QueryGuardRelationResp? = null
    private var listener: OnInviteListener? = null

    fun setUid(uid: Long) {
        this.uid = uid
    }

    fun setRelationResp(relation: Guard.QueryGuardRelationResp) {
        this.relation = relation
    }

    fun setOnInviteListener(listener: OnInviteListener) {
        this.listener = listener
    }

    override fun text() = "邀请TA守护你"

    override val button = "邀请"

    override fun onButton() {
        listener?.onInvite(relation?.inviteList?.firstOrNull())
    }
}
