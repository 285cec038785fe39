package com.duowan.voice.zeus

/** The media engine's join result: 0 joined, else its error. */
interface IJoinRoomCallback {
    fun onResult(result: Int)
}
