package com.dorvarex.girgir.login

/** The account kept between runs. */
interface IAccountService {
    /** Binds the kept account to the connection again (after the privacy consent). */
    fun init()

    /** Sends a user who is not logged in to the login page ([from] names the entry). */
    fun showLoginDialog(activity: androidx.fragment.app.FragmentActivity, from: Int)

    /** Opens the phone login page to bind a phone to the account ([from] names the entry). */
    fun showAccountLogin(activity: androidx.fragment.app.FragmentActivity, from: Int)
}
