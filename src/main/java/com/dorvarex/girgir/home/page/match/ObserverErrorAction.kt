/*
 * Logs a throwable as an error under the MatchRoomFragment tag with the message "observe failed".
 */
package com.dorvarex.girgir.home.page.match

import log.Logger

object ObserverErrorAction : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) = Logger.error("MatchRoomFragment", "observe failed", throwable)
}
