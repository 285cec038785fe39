/*
 * Re-binds a logged-in account at init and sends login requests on to ILoginService; a kick-out
 * during binding logs out and posts a KickOutEvent for listeners such as LoginService.
 */
package com.dorvarex.girgir.login

import account.AccountManager
import com.dorvarex.girgir.framework.auth.service.ServiceBinder
import log.Logger

/** Binds the account kept from an earlier run to the connection again. */
class AccountService : IAccountService {
    override fun showLoginDialog(activity: androidx.fragment.app.FragmentActivity, from: Int) {
        Logger.i(TAG, "showLoginDialog from $from")
        service.ServiceLocator.get(ILoginService::class.java)?.login(activity)
    }

    /** The login page, where a phone login binds the phone. */
    override fun showAccountLogin(activity: androidx.fragment.app.FragmentActivity, from: Int) = showLoginDialog(activity, from)

    override fun init() {
        val uid = AccountManager.getUid()
        // Binding happens only for a logged-in account; otherwise init does nothing.
        if (!AccountManager.isLogin()) return
        ServiceBinder.bind(uid, object : ServiceBinder.AuthBindCallback {
            override fun onBindFail(errorCode: ServiceBinder.ErrorCode, e: Exception?) =
                Logger.e(TAG, "rebind $uid failed: $errorCode")

            override fun onBindSuccess(response: ServiceBinder.BindResponse) = Logger.i(TAG, "rebound $uid")

            // Logout comes first, then the event is posted; LoginService reacts to it by opening
            // the login page with the kick-out notice.
            override fun onKickOut(userId: Long, resultCode: Int, description: String) =
                app.login.LoginProxy.logout().also { tv.athena.core.sly.Sly.post(event.KickOutEvent(userId, resultCode, description)) }
        })
    }

    companion object {
        private const val TAG = "AccountService"
    }
}
