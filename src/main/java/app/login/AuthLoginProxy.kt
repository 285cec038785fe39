package app.login

import android.net.Uri
import app.account.Account
import com.dorvarex.girgir.framework.auth.AuthFailResult
import com.dorvarex.girgir.framework.auth.IAuthListener
import com.yy.platform.loginlite.AuthCore

/**
 * One login through the login core ([request] calls it): on its answer the uid is bound to the
 * service and the account reported.
 */
internal class AuthLoginProxy(
    private val loginWay: Int,
    private val thirdPartyType: Int,
    private val request: (AuthCore, AuthCore.Callback) -> Unit,
    listener: IAuthListener,
) : LoginProxy(listener) {
    override fun getTag() = "AuthLoginProxy"

    override fun getLoginWay() = loginWay

    /** True while the login core has not answered, so the timeout is armed. */
    override fun updateUser(): Boolean {
        val core = AuthCore.getInstance() ?: return false
        var pending = true
        request(core, object : AuthCore.Callback {
            override fun onSuccess(result: AuthCore.LoginResult) {
                pending = false
                val account = Account.AccountBuilder().setUid(result.uid).setUserNo(result.userNo)
                    .setTicket(result.ticket).setNickName(result.nickName)
                    .setHeaderUri(result.avatarUrl.takeIf { it.isNotEmpty() }?.let(Uri::parse))
                    .setThirdPartyType(thirdPartyType).setNewUser(result.isNewUser).setLoginState(true).build()
                bindService(account, false)
            }

            override fun onFail(errorCode: Int, resultCode: Int, message: String, url: String, strategy: String?) {
                pending = false
                onLoginFailed(AuthFailResult(AuthFailResult.FailType.AUTH_SERVER, resultCode, message, url, errorCode,
                    parseStrategyJson(strategy)))
            }
        })
        return pending
    }
}
