package com.dorvarex.girgir.personal.bean

/** The rows of the common settings page; [value] is the switch's biz type on the server (0: a text row). */
enum class SwitchBizType(val value: Int) {
    PERSONALITY_RECOMMEND(1),
    MATCHMAKER_SEND(2),
    MATCHMAKER_RECEIVE(3),
    FACE_MASK_DATING(4),
    MATCHMAKER_TEXT(0)
}
