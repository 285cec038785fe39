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

    /** A 1v1 video call (the quick match's calls are 1v1 video too). */
    fun isVideo() = this == VIDEO_1V1

    /** [isVideo] read as a property (the call's stop block reads it so). */
    val isVideo: Boolean
        @JvmName("isVideoType") get() = isVideo()

    /** A call from the new quick video match; no type of its own here, so none is. */
    fun isNewVQMVideo() = false

    /** A plain 1v1 video call. */
    fun isNormal1v1Video() = this == VIDEO_1V1

    /** The plain call type a call back uses: video stays video, everything else is a voice call. */
    fun toNormalVideoType() = if (isVideo) VIDEO_1V1 else AUDIO_1V1

    companion object {
        @JvmStatic
        fun fromValue(value: Int?) = values().firstOrNull { it.value == value }
    }
}

