package com.dorvarex.girgir.im.ui.dialog

/** The intimacy with the other user and what it unlocks. */
class IntimateChatDialog : TextDialog() {
    private var intimacy = 0L

    fun setData(intimacy: Long, uid: Long) = apply { this.intimacy = intimacy }

    fun withData(intimacy: Long, uid: Long) = setData(intimacy, uid)

    override fun text() = "亲密度 $intimacy"
}
