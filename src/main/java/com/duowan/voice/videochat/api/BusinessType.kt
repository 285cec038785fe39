package com.duowan.voice.videochat.api

/** The kind of a call or room; [value] is its liveBzType on the server. */
enum class BusinessType(val value: Int) {
    VIDEO_1V1(2),
    AUDIO_1V1(1),
    LIVE_ROOM_5(5),
    LIVE_ROOM_7(7),
    LIVE_ROOM_KTV_1_3(13),
    LIVE_ROOM_KTV_1_7(17);

    fun isKtvRoom() = this == LIVE_ROOM_KTV_1_3 || this == LIVE_ROOM_KTV_1_7

    fun isVideo() = this == VIDEO_1V1

    companion object {
        @JvmStatic
        fun fromValue(value: Int?) = values().firstOrNull { it.value == value }
    }
}
