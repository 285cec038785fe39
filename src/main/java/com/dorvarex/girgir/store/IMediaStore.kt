package com.dorvarex.girgir.store

/** The app's media state: the room the user is in (0 when none). */
interface IMediaStore {
    val roomSid: Long

    fun dispatchEnterRoom(sid: Long)

    fun dispatchLeaveRoom()

    /** The 1v1 call's LinkStatus ordinal (the call's state as the app knows it). */
    fun dispatch1v1LinkStatus(status: Int) {}
}
