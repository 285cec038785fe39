package com.duowan.voice.videochat.api

/** Where the user entered a room from; [value] is the "from" the callers pass (IMediaCenter.enterRoom). */
enum class RoomFrom(val value: String) {
    ROOM_LIST("0");

    companion object {
        @JvmStatic
        fun fromValue(value: String?) = values().firstOrNull { it.value == value } ?: ROOM_LIST
    }
}
