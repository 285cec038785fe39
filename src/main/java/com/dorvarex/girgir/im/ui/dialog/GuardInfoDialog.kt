package com.dorvarex.girgir.im.ui.dialog

import com.girgir.proto.relation.nano.Guard

/** Who guards whom between the user and [nickname], until when. */
class GuardInfoDialog : TextDialog() {
    private var nickname = ""
    private var relation: Guard.QueryGuardRelationResp? = null

    fun setGuardInfo(uid: Long, myAvatar: String, avatar: String, nickname: String, relation: Guard.QueryGuardRelationResp) {
        this.nickname = nickname
        this.relation = relation
    }

    override fun text() = "$nickname 守护中"
}
