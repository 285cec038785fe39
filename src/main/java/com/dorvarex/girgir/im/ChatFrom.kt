package com.dorvarex.girgir.im

/** Where a chat was opened from; [value] is what the chat reports. */
enum class ChatFrom(val value: Int) {
    HOME(1),
    SESSION(2),
    PROFILE(3),
    ROOM(4),
    ROOM_DIALOG(5),
    VIDEO_CHAT(6),
    SPECIAL_FATE(7),
    EXCLUSIVE_RECOMMEND(9),
    DYNAMIC(13)
}
