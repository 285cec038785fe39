package com.dorvarex.girgir.login

/** The account kept between runs. */
interface IAccountService {
    /** Binds the kept account to the connection again (after the privacy consent). */
    fun init()

    /** Sends a user who is not logged in to the login page ([from] names the entry). */
    fun showLoginDialog(activity: androidx.fragment.app.FragmentActivity, from: Int)
}
