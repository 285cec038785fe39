/*
 * Keeps the login page's state and runs each kind of login through one path. Each public entry
 * builds a request lambda for AuthCore and calls start. start records the source and phone, clears
 * the snackbar, raises loading, and hands the way number and lambda to Auth.login. Its listener
 * turns each outcome into LiveData the page observes: main screen on success, confirm step on
 * interception, the failure result otherwise.
 */
package com.dorvarex.girgir.login.viewmodel

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.account.Account
import com.dorvarex.girgir.framework.auth.Auth
import com.dorvarex.girgir.framework.auth.AuthFailResult
import com.dorvarex.girgir.framework.auth.IAuthListener
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.login.IPrivacyService
import com.dorvarex.girgir.login.util.OneKeyManager
import com.yy.platform.loginlite.AuthCore
import service.ServiceLocator
import tv.athena.thirdparty.api.ThirdPartyLogin
import tv.athena.thirdparty.api.ThirdPartyProduct

/**
 * The login page's state: runs the logins (SMS code, password, one-key, WeChat/QQ) and tells the
 * page their outcome: the main screen, the confirm step, or a failure's result code.
 */
class LoginViewModel : ViewModel() {

    enum class LoginFrom { PHONE, PASSWORD, ONE_KEY, THIRD_PART }

    /** A snackbar of [type] with its texts. */
    class SnackbarInfo(val type: Int, val args: Array<out String>) {
        /**
         * Lists the array's contents; an array's own toString prints only its identity.
         */
        override fun toString() = "SnackbarInfo($type, ${args.toList()})"
    }

    /**
     * The values are set with .value, which LiveData accepts only on the main thread.
     */
    val kickOutLiveData = MutableLiveData<Boolean>()
    val jumpHomeLiveData = MutableLiveData<Boolean>()
    val openConfirmLiveData = MutableLiveData<Boolean>()
    val loginResultLiveData = MutableLiveData<AuthFailResult?>()
    val snackbarLiveData = MutableLiveData<SnackbarInfo?>()
    val loadingLiveData = MutableLiveData<Boolean?>()

    /**
     * Set by both a successful login and an intercepted one, and kept until the next such outcome.
     */
    var userInfo: Account? = null
    /**
     * The number of the last SMS or password login; null after a one-key or third-party attempt.
     */
    var confirmPhone: String? = null
    var thirdPartyProduct: ThirdPartyProduct? = null
    var loginFrom: LoginFrom? = null

    /** The page is back: the one-key pre-login runs again. */
    fun refresh() = OneKeyManager.preLogin()

    /**
     * Does nothing when no IPrivacyService is registered.
     */
    fun onPrivacyAgreed() {
        ServiceLocator.getService(IPrivacyService::class.java)?.agree()
    }

    fun showSnackbar(type: Int, vararg args: String) {
        snackbarLiveData.value = SnackbarInfo(type, args)
    }

    /**
     * Way 3, no third-party type; the number is kept in confirmPhone.
     */
    fun loginSms(phone: String, code: String) =
        start(LoginFrom.PHONE, 3, 0, phone) { core, cb -> core.smsLogin(phone, code, cb) }

    fun loginPassword(phone: String, password: String) =
        start(LoginFrom.PASSWORD, 4, 0, phone) { core, cb -> core.passwordLogin(phone, password, cb) }

    /**
     * Way 5; the carrier token replaces the phone number, so confirmPhone becomes null.
     */
    fun loginOneKey(token: String) = start(LoginFrom.ONE_KEY, 5, 0, null) { core, cb -> core.oneKeyLogin(token, cb) }

    /** Asks the third party's app for a code, then logs in with it. */
    fun login(activity: Activity, product: ThirdPartyProduct) {
        // Kept so the page knows which app the pending login came from.
        thirdPartyProduct = product
        ThirdPartyLogin.login(activity, product) { code ->
            val way = if (product == ThirdPartyProduct.WECHAT) 7 else 8
            // WECHAT is way 7 and any other product is way 8. A null code becomes a failure with
            // code 1200001, so the page hears about it through the normal failure path.
            start(LoginFrom.THIRD_PART, way, product.type, null) { core, cb ->
                if (code == null) cb.onFail(0, 1200001, "", "", null) else core.thirdPartyLogin(product.type, code, cb)
            }
        }
    }

    private fun start(from: LoginFrom, way: Int, thirdPartyType: Int, phone: String?,
                      request: (AuthCore, AuthCore.Callback) -> Unit) {
        // These fields are overwritten on each attempt, so they always describe the latest
        // attempt.
        loginFrom = from
        confirmPhone = phone
        // Clearing the snackbar first stops a failure from the previous attempt showing during
        // this one.
        snackbarLiveData.value = null
        loadingLiveData.value = true
        Auth.login(way, thirdPartyType, request, object : IAuthListener {
            override fun onLoginCancel() {
                loadingLiveData.value = false
            }

            override fun onLoginSuccess(account: Account) {
                loadingLiveData.value = false
                userInfo = account
                jumpHomeLiveData.value = true
                // jumpHomeLiveData is set even when appContext is null, in which case the main
                // activity is not started from here.
                DrawableUtil.appContext?.let { ServiceLocator.getService(IHomeService::class.java)?.startMainActivity(it) }
            }

            override fun onLoginFailed(result: AuthFailResult) {
                loadingLiveData.value = false
                loginResultLiveData.value = result
            }

            // The account came back but needs a confirm step; the page opens it instead of going
            // home.
            override fun onLoginInterceptor(account: Account) {
                loadingLiveData.value = false
                userInfo = account
                openConfirmLiveData.value = true
            }
        })
    }
}
