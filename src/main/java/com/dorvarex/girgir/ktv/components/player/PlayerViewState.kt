/*
 * Player view states, from NONE through STATE_SING in declaration order.
 */
package com.dorvarex.girgir.ktv.components.player

enum class PlayerViewState {
    NONE, STATE_NO_ORDER, STATE_SING_PREPARE, STATE_LRC_DOWNLOADING, STATE_LRC_DOWNLOADED, STATE_SING
}
