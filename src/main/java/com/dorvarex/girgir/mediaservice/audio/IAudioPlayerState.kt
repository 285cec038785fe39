package com.dorvarex.girgir.mediaservice.audio

/** AudioPlayer's states; -1 means no player has played yet. */
interface IAudioPlayerState {
    companion object {
        const val DEFAULT = 0
        const val INITIALIZED_FOCUS = 1
        const val PREPARED = 2
        const val PLAYING = 3
        const val PAUSED = 4
        const val STOP = 5
        const val COMPLETED = 6
        const val ERROR = 7
    }
}
