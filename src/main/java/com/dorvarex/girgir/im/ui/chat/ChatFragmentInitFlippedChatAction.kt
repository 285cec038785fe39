/*
 * Opens the intimate chat dialog with the current intimacy value and the chat target's uid, then
 * sends an analytics event tagged with the current user's gender code.
 */
package com.dorvarex.girgir.im.ui.chat

import com.girgir.proto.nano.GirgirNotice
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.ui.dialog.IntimateChatDialog
import com.dorvarex.girgir.profile.api.IUserService

import log.MLog

import service.ServiceLocator

internal class ChatFragmentInitFlippedChatAction(
    private val fragment: ChatFragment,
) : () -> Unit {

    override fun invoke() {
        MLog.info(fragment.getLogTag(), "intimate chat click")
        val sb = IntimateChatDialog()
        // Intimacy and uid each fall back to 0 when the view model, its intimacy data or the value
        // is missing.
        sb.withData((fragment.getViewModel()?.userIntimacyData?.value as GirgirNotice.UserIntimacy?)?.intimacy
            ?: 0L, fragment.getViewModel()?.targetUid ?: 0L).show(fragment)
        // If the user service cannot be found, the gender code defaults to "2".
        val gender = ServiceLocator.find(IUserService::class.java)?.currentIsMale()?.let {
            if (it) "1" else "2"
        } ?: "2"
        ServiceLocator.find(IHiido::class.java)?.sendEvent("515002", "0004", gender)
    }

}
