package com.duowan.voice.zeus.manager

import com.duowan.voice.videochat.api.BusinessType

/** How many mic seats a room of each kind has. */
object SeatCountProvider {
    fun getSeatCount(type: BusinessType): Int = when (type) {
        BusinessType.AUDIO_1V1, BusinessType.VIDEO_1V1 -> 2
        BusinessType.LIVE_ROOM_5 -> 5
        BusinessType.LIVE_ROOM_7 -> 7
        BusinessType.LIVE_ROOM_KTV_1_3 -> 4
        BusinessType.LIVE_ROOM_KTV_1_7 -> 8
    }
}
