package com.dorvarex.girgir.login.util

import cc.quicklogin.sdk.open.QuickLogin
import cc.quicklogin.sdk.open.ResultCode
import com.dorvarex.girgir.login.activity.LoginActivity
import com.dorvarex.girgir.login.been.PreLoginSucEvent
import com.dorvarex.girgir.login.viewmodel.LoginViewModel
import log.Logger
import tv.athena.core.sly.Sly

/**
 * The carrier one-key login: the pre-login learns the SIM's (masked) number, then the carrier's auth
 * page gives a token that the login page logs in with.
 */
object OneKeyManager {
    private const val TAG = "OneKeyManager"

    /** The masked number of the last pre-login, empty when one-key is not supported. */
    var maskedPhone = ""
        private set

    /** The snackbar the main page showed last, kept for the page's next start. */
    var snackbarInfo: LoginViewModel.SnackbarInfo? = null

    fun isSupported() = maskedPhone.isNotEmpty()

    /** Asks the carrier for the SIM's number; PreLoginSucEvent tells the outcome. */
    fun preLogin() = QuickLogin.preLogin { masked ->
        maskedPhone = masked.orEmpty()
        Sly.post(PreLoginSucEvent(masked != null))
    }

    /** Opens the carrier's auth page for [phone]; its token goes to the page's one-key login. */
    fun startOneKey(activity: LoginActivity, phone: String) {
        Logger.i(TAG, "startOneKey $phone")
        QuickLogin.loginAuth(activity) { info ->
            if (info.resultCode == ResultCode.SUCCESS) activity.loginWithToken(info.accessCode)
        }
    }

    fun release() {
        snackbarInfo = null
    }
}
