/*
 * Callback that forwards the chosen guard gift, which may be null, and the enableNew flag to the
 * view model's inviteGuard.
 */
package com.dorvarex.girgir.im.ui.chat

import com.girgir.proto.relation.nano.Guard

internal class ChatFragmentInviteGuardCallback(
    private val fragment: ChatFragment,
    private val enableNew: Boolean,
) : (Guard.GuardGiftInfo?) -> Unit {

    override fun invoke(guardGiftInfo: Guard.GuardGiftInfo?) {
        fragment.getViewModel()?.inviteGuard(guardGiftInfo, enableNew)
    }
}
