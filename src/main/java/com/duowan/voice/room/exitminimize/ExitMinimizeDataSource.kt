package com.duowan.voice.room.exitminimize

/** Whether the room is minimized to its floating window, and whether leaving may minimize it. */
object ExitMinimizeDataSource {
    @JvmField
    var Enable = true

    @Volatile
    private var minimized = false

    fun isMinimized() = minimized

    fun setMinimized(value: Boolean) {
        minimized = value
    }
}
