/*
 * Callback that runs a login risk check on its first five calls per window, then always asks the
 * home service to enter video-match pickup and closes the pop-up.
 */
package com.dorvarex.girgir.home.quick.dialog

import account.AccountManager
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.login.ILoginService
import service.ServiceLocator

internal class VMPopWindowAddChildEnter(private val window: VMPopWindow) : () -> Unit {
    override fun invoke() {
        if (window.retryCount < 5) {
            // the risk check runs at most 5 times
            window.retryCount += 1
            ServiceLocator.getService(ILoginService::class.java)
                ?.doRiskCheckHf(AccountManager.currentUid(), "quickmatch", true)
        }
        // Falls back to 0 when the window has no arguments or no inviteId.
        val inviteId = window.arguments?.getInt("inviteId", 0) ?: 0
        ServiceLocator.getService(IHomeService::class.java)?.tryEnterVideoMatchPickup(true, inviteId)
        window.dismissPopup()
    }
}
