package com.dorvarex.girgir.im.ui.dialog

import com.girgir.proto.nano.GirgirNotice

/** The reward of a couple privilege just unlocked with the user of [avatar]: its level and the privilege. */
class LoversRewardDialog : TextDialog() {
    private var cast: GirgirNotice.UnLockCouplesPUniCast? = null
    var avatar = ""
        private set

    fun setData(cast: GirgirNotice.UnLockCouplesPUniCast, avatar: String) = apply {
        this.cast = cast
        this.avatar = avatar
    }

    /** The privilege unlocked, by the cast's type: 1 the couples avatar frame, 2 the chat bubble, 4 the business card. */
    override fun text() = "亲密关系解锁 Lv.${cast?.level ?: 0}" + (PRIVILEGES[cast?.type]?.let { "\n解锁$it" } ?: "")

    private companion object {
        val PRIVILEGES = mapOf(1 to "CP头像框", 2 to "CP气泡框", 4 to "名片")
    }
}
