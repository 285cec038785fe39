package com.dorvarex.girgir.framework.auth

import app.account.Account

/** Told the outcome of one login. */
interface IAuthListener {
    fun onLoginCancel()

    fun onLoginSuccess(account: Account)

    fun onLoginFailed(result: AuthFailResult)

    /** The account needs more data (a new user) before the login completes. */
    fun onLoginInterceptor(account: Account)
}
