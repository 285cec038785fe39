package com.duowan.voice.videochat.api

/** What a room (or call) is entered with. */
data class ChatParams(
    var sid: Long = 0L,
    var businessType: BusinessType = BusinessType.LIVE_ROOM_5,
    var targetUid: Long = 0L,
    var roomFrom: RoomFrom = RoomFrom.ROOM_LIST,
    var shareFromUid: Long = 0L
)
