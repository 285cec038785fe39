package com.dorvarex.girgir.im.ui.dialog

import com.dorvarex.girgir.im.R

/** A user recommended to the viewer; its button opens the chat with them. */
class SpecialFateDialog : TextDialog() {
    private var onChat: (() -> Unit)? = null

    fun setOnChatClick(listener: () -> Unit) {
        onChat = listener
    }

    override fun text() = getString(R.string.im_special_fate_content)

    override val button: String get() = getString(R.string.im_special_fate_chat)

    override fun onButton() {
        onChat?.invoke()
    }
}
