package com.dorvarex.girgir.im

/** Where a chat was opened from; [value] is what the chat reports. */
enum class ChatFrom(val value: Int) {
    HOME(1),
    PROFILE(3),
    DYNAMIC(13)
}
