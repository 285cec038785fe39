package com.dorvarex.girgir.framework.auth

import com.dorvarex.girgir.framework.auth.proxy.LoginFailExtra

/**
 * A failed login: [resultCode] is the login server's code (or the proxy's own 9000xx), [errorCode]
 * the login SDK's (-16: the server asks for a check on the web page [url]).
 */
class AuthFailResult(
    val failType: FailType,
    val resultCode: Int,
    val message: String,
    val url: String,
    val errorCode: Int = 0,
    val loginFailExtra: LoginFailExtra? = null,
) {
    enum class FailType { AUTH_ARCH, AUTH_SERVER }

    override fun toString() = "AuthFailResult($failType, resultCode=$resultCode, errorCode=$errorCode, message=$message)"
}
