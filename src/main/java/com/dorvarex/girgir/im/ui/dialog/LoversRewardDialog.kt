package com.dorvarex.girgir.im.ui.dialog

import com.girgir.proto.nano.GirgirNotice

/** The reward of a couple privilege just unlocked with the user of [avatar]. */
class LoversRewardDialog : TextDialog() {
    private var cast: GirgirNotice.UnLockCouplesPUniCast? = null
    var avatar = ""
        private set

    fun setData(cast: GirgirNotice.UnLockCouplesPUniCast, avatar: String) = apply {
        this.cast = cast
        this.avatar = avatar
    }

    override fun text() = "亲密关系解锁 Lv.${cast?.level ?: 0}"
}
