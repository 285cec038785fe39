package com.dorvarex.girgir.login

/** The account kept between runs. */
interface IAccountService {
    /** Binds the kept account to the connection again (after the privacy consent). */
    fun init()
}
