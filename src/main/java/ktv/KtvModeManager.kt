package ktv

import log.Logger

/** The KTV room's mode: the mode it switches to. */
object KtvModeManager {
    var mode = 0
        private set

    fun onSwitchMode(liveBzType: Int) {
        Logger.info("KtvModeManager", "onSwitchMode $liveBzType")
        mode = liveBzType
    }
}
