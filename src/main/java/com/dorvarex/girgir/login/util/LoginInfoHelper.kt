package com.dorvarex.girgir.login.util

import account.AccountManager

/** The way and page of the login under way, for stats. */
object LoginInfoHelper {
    @JvmStatic
    var loginType = 0

    @JvmStatic
    var loginPage = 0

    @JvmStatic
    fun uid(): Long = AccountManager.getUid()
}
