/*
 * Keeps the login page from opening twice through a flag the page sets, remembers the last
 * kick-out type until it is consumed, and exposes the kick-out state as LiveData. Each new
 * instance replaces the previous one as the event-bus subscriber, so only the newest hears
 * KickOutEvent. A kick-out posts true, maps the server code to a type, stores the uid on an
 * account cancellation and opens the login page; consumeKickOutEvent resets both the type and the
 * LiveData.
 */
package com.dorvarex.girgir.login

import android.app.Activity
import android.content.Context
import app.account.Account
import cache.CacheManager
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.framework.auth.Auth
import com.dorvarex.girgir.framework.auth.AuthFailResult
import com.dorvarex.girgir.framework.auth.IAuthListener
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.platform.riskcontrol.sdk.core.RiskImpl
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.login.activity.LoginActivity
import event.KickOutEvent
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.thirdparty.api.ThirdPartyProduct

/**
 * Opens the login page: for a user who is not logged in, after a logout, and after a kick-out with
 * the notice its reason (the server's kick code) maps to.
 */
class LoginService : ILoginService {
    private var loginActExist = false
    private var pendingKickOut = ILoginService.KickOutType.None

    /**
     * Unsubscribing the previous instance first keeps a kick-out from being handled twice.
     */
    init {
        current?.let { Sly.unsubscribe(it) }
        current = this
        Sly.subscribe(this)
    }

    /** Opens the login page with a kick-out it has not shown yet. */
    override fun login(context: Context?) {
        // Does nothing while the page reports itself open through setLoginActExistStatus;
        // pendingKickOut stays set until consumeKickOutEvent.
        if (!loginActExist) LoginActivity.startWithKickOutType(context, false, pendingKickOut, true, null)
    }

    override fun setLoginActExistStatus(exist: Boolean) {
        loginActExist = exist
    }

    private val kickedOut = androidx.lifecycle.MutableLiveData<Boolean>()

    override fun observeKickOutLiveData(owner: androidx.lifecycle.LifecycleOwner, observer: (Boolean?) -> Unit) =
        kickedOut.observe(owner) { observer(it) }

    override fun consumeKickOutEvent() {
        pendingKickOut = ILoginService.KickOutType.None
        // postValue delivers on the main thread later, so observers may see false only after this
        // returns.
        kickedOut.postValue(false)
    }

    override fun showKickOutDialog(activity: Activity, title: String, content: String, btnText: String) {
        // An empty button text falls back to the ok string; the dialog has no cancel button and
        // ignores outside touches.
        CommonDialog.Builder()
            .title(title)
            .content(content)
            .confirmText(btnText.ifEmpty { activity.getString(R.string.ok) })
            .hideCancel(true)
            .cancelOnTouchOutside(false)
            .build()
            .show(activity)
    }

    override fun toConfirmInfoActivity(activity: Activity, userInfo: Account, phone: String?, loginType: Int) {
        Auth.updateUser(userInfo.uid, userInfo.userNo, userInfo.nickName, userInfo.headerUri?.toString().orEmpty(),
            userInfo.isNewUser, object : IAuthListener {
                override fun onLoginCancel() = Unit
                override fun onLoginSuccess(account: Account) =
                    ServiceLocator.getService(IHomeService::class.java)?.startMainActivity(activity) ?: Unit
                // A failed update reopens the login page through login, so the loginActExist check
                // still applies.
                override fun onLoginFailed(result: AuthFailResult) = login(activity)
                override fun onLoginInterceptor(account: Account) = Unit
            })
    }

    override fun getLoginType(product: ThirdPartyProduct?): Int = when (product) {
        ThirdPartyProduct.WECHAT -> 7
        ThirdPartyProduct.QQ -> 8
        else -> 0
    }

    /**
     * Clears the auth state before opening the login page.
     */
    override fun logout(context: Context?) {
        Auth.logout()
        login(context)
    }

    /** Asks the risk gateway whether [uid] passes [scene]; a fail is told with a toast when asked. */
    override fun doRiskCheckHf(uid: Long, scene: String, toastOnFail: Boolean) {
        RiskImpl.doRiskCheck(uid, scene) { passed ->
            Logger.i("LoginService", "risk check $scene of $uid: $passed")
            if (!passed && toastOnFail) ToastUtil.showToast(R.string.risk_check_failed)
        }
    }

    /** The login was ended by the server; the account was already cleared. */
    @MessageBinding
    fun onKickOut(event: KickOutEvent) {
        Logger.i("LoginService", "kick out ${event.userId} ${event.resultCode}")
        kickedOut.postValue(true)
        // Code 0 never matches, and an unknown code falls back to MultiLogin; for example
        // resultCode 2 gives AccountCancel, while 0 or 9 give MultiLogin.
        val type = ILoginService.KickOutType.values().firstOrNull { it.value == event.resultCode && it.value != 0 }
            ?: ILoginService.KickOutType.MultiLogin
        if (type == ILoginService.KickOutType.AccountCancel) {
            CacheManager.getConfigStore()?.edit()?.putLong("account_cancel_login_uid", event.userId)?.apply()
        }
        pendingKickOut = type
        // Opens the page from the app context whatever the loginActExist flag says; the type
        // recorded above lets a later login() show it too.
        LoginActivity.startWithKickOutType(DrawableUtil.appContext, true, type, false, event.description)
    }

    companion object {
        /** The registered instance hears the kick-outs, one at a time. */
        private var current: LoginService? = null
    }
}
