package com.dorvarex.girgir.framework.auth

import account.AccountManager
import app.login.AuthLoginProxy
import app.login.LoginProxy
import app.login.UpdateUserProxy
import com.yy.platform.loginlite.AuthCore

/** The app's logins: one proxy per login, the way it logs in and the outcome to its listener. */
object Auth {

    /** The login under way; it stays valid until it ends. */
    class LoginTempInfo(val loginWay: Int) {
        var isValid = true
    }

    @JvmStatic
    var loginTempInfo: LoginTempInfo? = null
        private set

    @JvmStatic
    fun getCurrentLoginWay(): Int = loginTempInfo?.takeIf { it.isValid }?.loginWay ?: AccountManager.getAccount().loginWay

    /** Logs in the way [loginWay] with [request], a call of the login core. */
    fun login(loginWay: Int, thirdPartyType: Int, request: (AuthCore, AuthCore.Callback) -> Unit, listener: IAuthListener) {
        loginTempInfo = LoginTempInfo(loginWay)
        AuthLoginProxy(loginWay, thirdPartyType, request, ending(listener)).checkAndStartTimeout()
    }

    /** Finishes a login from the user data known ([UpdateUserProxy]). */
    fun updateUser(uid: Long, userNo: Long, nickName: String, headerUrl: String, isNewUser: Boolean,
                   listener: IAuthListener?) {
        UpdateUserProxy(uid, userNo, nickName, headerUrl, isNewUser, listener?.let(::ending), true).checkAndStartTimeout()
    }

    @JvmStatic
    fun logout() = LoginProxy.logout()

    /** Ends the login under way when [listener] hears the outcome. */
    private fun ending(listener: IAuthListener) = object : IAuthListener {
        override fun onLoginCancel() = end { listener.onLoginCancel() }
        override fun onLoginSuccess(account: app.account.Account) = end { listener.onLoginSuccess(account) }
        override fun onLoginFailed(result: AuthFailResult) = listener.onLoginFailed(result).also { loginTempInfo?.isValid = false }
        override fun onLoginInterceptor(account: app.account.Account) = listener.onLoginInterceptor(account)

        private fun end(block: () -> Unit) {
            loginTempInfo?.isValid = false
            block()
        }
    }
}
