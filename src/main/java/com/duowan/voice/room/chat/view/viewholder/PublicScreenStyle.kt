package com.duowan.voice.room.chat.view.viewholder

/** Keys of a public chat message's style extras. */
object PublicScreenStyle {
    const val KEY_COLOR = "color"
}

/** Keys of a local chat message's text spans. */
object ChatSpanKey {
    const val KEY_TEXT_COLOR = "textColor"
}
