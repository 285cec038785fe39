package com.dorvarex.girgir.im.ui.dialog

import com.dorvarex.girgir.im.ui.chat.ChatBusinessViewModel

/** The intimacy level with the other user and its missions. */
class IntimateLevelDialog : TextDialog() {
    private var corner: ChatBusinessViewModel.IntimateCorner? = null

    fun setData(corner: ChatBusinessViewModel.IntimateCorner?) = apply { this.corner = corner }

    override fun text() = "亲密度 ${corner?.resp1?.intimacy ?: 0} Lv.${corner?.resp1?.level ?: 0}"
}
