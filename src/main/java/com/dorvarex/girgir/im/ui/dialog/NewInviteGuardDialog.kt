package com.dorvarex.girgir.im.ui.dialog

/** The invite to guard, in the new style (the guard is chosen in the gift panel). */
class NewInviteGuardDialog : TextDialog() {
    override fun text() = "邀请TA守护你"
}
