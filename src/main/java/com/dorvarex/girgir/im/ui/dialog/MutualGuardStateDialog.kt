package com.dorvarex.girgir.im.ui.dialog

/** The two users guard each other. */
class MutualGuardStateDialog : TextDialog() {
    override fun text() = "你们正在互相守护"
}
