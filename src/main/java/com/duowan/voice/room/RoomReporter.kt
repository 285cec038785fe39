/*
 * Sends the room page's function-click and camera-switch stats as IHiido events, each skipped when
 * that service is absent.
 */
package com.duowan.voice.room

import com.dorvarex.girgir.hiido.api.IHiido
import service.ServiceLocator

/** Stats of the room page's functions. */
object RoomReporter {
    fun reportFunctionClick(function: String) {
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20701", "0016", function)
    }

    fun reportCameraSwitch(isVideoOpen: Boolean, isFrontCamera: Boolean) {
        // Each flag goes out as "1" when true and "2" when false.
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20701", "0018", if (isVideoOpen) "1" else "2", if (isFrontCamera) "1" else "2")
    }
}
