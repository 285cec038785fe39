package com.dorvarex.girgir.im.ui.chat

import com.girgir.proto.relation.nano.Guard

internal class ChatFragmentInviteGuardCallback(
    private val fragment: ChatFragment,
    private val enableNew: Boolean,
) : (Guard.GuardGiftInfo?) -> Unit {

    /**
     * With no view model the invite is skipped. A null gift info is passed on unchanged.
     */
    override fun invoke(p1: Guard.GuardGiftInfo?) {
        fragment.getViewModel()?.inviteGuard(p1, enableNew)
    }
}
