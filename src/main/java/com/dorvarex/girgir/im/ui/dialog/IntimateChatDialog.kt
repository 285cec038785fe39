package com.dorvarex.girgir.im.ui.dialog

import com.dorvarex.girgir.im.event.FlippedChatEvent
import gender.GenderHelper
import tv.athena.core.sly.Sly

/** The intimacy with the other user and what it unlocks; its button opens the flipped chat (a man) or invites the other to (a woman). */
class IntimateChatDialog : TextDialog() {
    private var intimacy = 0L

    fun setData(intimacy: Long, uid: Long) = apply { this.intimacy = intimacy }

    fun withData(intimacy: Long, uid: Long) = setData(intimacy, uid)

    override fun text() = "亲密度 $intimacy"

    override val button get() = if (GenderHelper.isMale()) "开通亲密聊" else "邀请TA开通亲密聊"

    override fun onButton() {
        Sly.滑(FlippedChatEvent(GenderHelper.isMale()))
    }
}
