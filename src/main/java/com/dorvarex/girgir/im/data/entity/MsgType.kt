/*
 * Msg.getMsgType returns USERCARD, PHOTO_TEXT, UNKNOWN and EMPTYHEADER only when they were set
 * with setMsgType; the rest it can derive from content.
 */
package com.dorvarex.girgir.im.data.entity

/** 消息类型；[value] 是上报用的类型名 */
enum class MsgType(val value: String) {
    TEXT("text"),
    SYSTEM_MSG("system"),
    AUDIO("audio"),
    IMAGE("image"),
    VIDEO("video"),
    DYNAMIC_IMG("dynamic_img"),
    GAME("game"),
    USERCARD("user_card"),
    FAMILY_INVITE("family_invite"),
    FLIPPED_INVITE("flipped_invite"),
    PHOTO_TEXT("photo_text"),
    UNKNOWN("unknown"),
    EMPTYHEADER("empty_header")
}
