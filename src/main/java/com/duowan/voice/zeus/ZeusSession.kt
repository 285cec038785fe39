package com.duowan.voice.zeus

/** The room the user is in (0 when none). */
object ZeusSession {
    @get:JvmName("sidValue")
    @set:JvmName("setSidValue")
    var sid: Long = 0L

    fun getSid(): Long = sid

    fun sid(): Long = sid

    fun getRoomId(): Long = sid

    fun currentSession(): String = sid.toString()
}
