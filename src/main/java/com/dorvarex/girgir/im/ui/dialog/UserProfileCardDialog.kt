package com.dorvarex.girgir.im.ui.dialog

/** The other user's business card: emotion, WeChat (when unlocked), intimacy. */
class UserProfileCardDialog : TextDialog() {
    private var lines = ""

    fun setData(uid: Long, emotion: String, wechat: String, intimacy: Long, nickname: String, explanation: String, totalIntimacy: Long, unlock: Boolean) = apply {
        lines = listOf(nickname, emotion, if (unlock) wechat else explanation, "$intimacy/$totalIntimacy").joinToString("\n")
    }

    override fun text() = lines
}
