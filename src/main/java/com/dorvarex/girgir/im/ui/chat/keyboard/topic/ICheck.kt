package com.dorvarex.girgir.im.ui.chat.keyboard.topic

/** A topic page that knows whether the user may add one more topic. */
interface ICheck {
    fun isCanAddNewTemplate(): Boolean
}
