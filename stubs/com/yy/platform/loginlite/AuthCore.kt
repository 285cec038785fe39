// Stand-in for the YY login-lite SDK (not available): the login core. Each login asks the login
// server stand-in (server.AuthServer), which checks it against the stored users, and answers on
// the caller's thread; while the app's connection is not open (before the privacy consent) the
// login waits for it and gets no answer.
package com.yy.platform.loginlite

import com.irpcservice.IRPCService
import server.AuthServer
import server.Server
import service.ServiceLocator

class AuthCore private constructor() {

    class LoginResult(val uid: Long, val userNo: Long, val ticket: String, val nickName: String,
                      val avatarUrl: String, val isNewUser: Boolean)

    interface Callback {
        fun onSuccess(result: LoginResult)

        /** [errorCode] is the SDK's, [resultCode] the server's; [strategy] its strategy data, if any. */
        fun onFail(errorCode: Int, resultCode: Int, message: String, url: String, strategy: String?)
    }

    fun smsLogin(phone: String, code: String, callback: Callback) = answer(callback) { AuthServer.smsLogin(phone, code) }

    fun passwordLogin(phone: String, password: String, callback: Callback) =
        answer(callback) { AuthServer.passwordLogin(phone, password) }

    /** [token]: the carrier one-key SDK's token of the SIM's number. */
    fun oneKeyLogin(token: String, callback: Callback) = answer(callback) { AuthServer.oneKeyLogin(token) }

    /** [code]: the authorisation code the WeChat or QQ SDK gave. */
    fun thirdPartyLogin(type: Int, code: String, callback: Callback) =
        answer(callback) { AuthServer.thirdPartyLogin(type, code) }

    private fun answer(callback: Callback, login: () -> AuthServer.Login) {
        if (ServiceLocator.find(IRPCService::class.java)?.connectionState != IRPCService.ConnectionState.CONNECTED) return
        val result = try {
            login()
        } catch (e: AuthServer.Rejected) {
            callback.onFail(e.errorCode, e.code, e.message.orEmpty(), e.url, e.strategy)
            return
        } catch (e: Server.Failure) {
            callback.onFail(0, e.code, e.message.orEmpty(), "", null)
            return
        }
        callback.onSuccess(LoginResult(result.uid, result.userNo, result.ticket, result.nickName, result.avatarUrl, false))
    }

    companion object {
        private val instance = AuthCore()

        @JvmStatic
        fun getInstance(): AuthCore? = instance
    }
}
