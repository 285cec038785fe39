package com.dorvarex.girgir.store

/** The app's media state: the room the user is in (0 when none). */
interface IMediaStore {
    val roomSid: Long

    fun dispatchEnterRoom(sid: Long)

    fun dispatchLeaveRoom()
}
