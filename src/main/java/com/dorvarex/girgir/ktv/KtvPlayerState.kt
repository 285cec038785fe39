package com.dorvarex.girgir.ktv

/** The KTV player's state, as the player area shows it. */
enum class KtvPlayerState {
    IDLE, SONG_PREPARING, LRC_DOWNLOADING, LRC_DOWNLOADED, PLAYING
}
