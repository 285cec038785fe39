/*
 * Reports a leave-mic request as one IHiido event; nothing goes out without that service.
 */
package com.duowan.voice.room

import com.dorvarex.girgir.hiido.api.IHiido
import service.ServiceLocator

/** Stats of the seat grid. */
object RoomLinkTracker {
    fun onApplyDownMic() {
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20701", "0034")
    }
}
