package com.dorvarex.girgir.im.ui.chat.sweetkiss

import com.dorvarex.girgir.im.ui.dialog.TextDialog

/** The sweet kiss gift for the user [targetUid]. */
class SweetKissDialog : TextDialog() {
    var targetUid = 0L
        private set

    fun withTargetUid(uid: Long): SweetKissDialog? = apply { targetUid = uid }

    override fun text() = "甜蜜之吻"
}
