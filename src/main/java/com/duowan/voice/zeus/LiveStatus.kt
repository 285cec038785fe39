package com.duowan.voice.zeus

/** Where the media engine stands with its room. */
sealed class LiveStatus {
    object IdleStatus : LiveStatus()
    object JoinRoomStatus : LiveStatus()
    object InRoomStatus : LiveStatus()
}
