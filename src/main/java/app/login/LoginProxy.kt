/*
 * Base for login flows. A subclass says through updateUser whether its result is still pending,
 * and checkAndStartTimeout then arms a 30-second main-thread timeout that fails the login if no
 * callback arrives. bindService binds the account's uid to the auth service and turns the bind
 * outcome into a success, an interceptor callback, a failure or a kick-out. The cancel, success
 * and failure paths each stop the timeout before notifying the listener, and success also stores
 * the account in AccountManager. The companion's logout clears the current account, and the parse
 * helpers turn server strategy data into LoginFailExtra.
 */
package app.login

import android.os.Handler
import android.os.Looper

import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.auth.Auth
import com.dorvarex.girgir.framework.auth.AuthFailResult
import com.dorvarex.girgir.framework.auth.IAuthListener
import com.dorvarex.girgir.framework.auth.proxy.LoginFailExtra
import com.dorvarex.girgir.framework.auth.proxy.LoginFailExtraData
import com.dorvarex.girgir.framework.auth.service.ServiceBinder
import com.dorvarex.girgir.framework.util.JsonUtil
import com.yy.platform.loginlite.AuthCore

import app.account.Account
import app.account.AccountManager
import app.event.KickOutEvent
import app.event.LogoutEvent
import app.event.LoginSuccessEvent
import log.Logger

import kotlin.jvm.JvmStatic

import org.json.JSONObject

import tv.athena.core.sly.Sly

/**
 * 登陆代理基类：处理登陆超时、服务绑定以及登陆结果回调
 */
internal abstract class LoginProxy(private var listener: IAuthListener?,
                                   private var needInterceptor: Boolean = false) {
    /**
     * Delay before the timeout runnable reports failure: 30 * 1000 = 30000 ms.
     */
    private val timeoutMillis = 30 * 1000L
    /**
     * Bound to the main looper, so the timeout runnable and its onLoginFailed run on the main
     * thread; each proxy has its own handler, so clearing it touches only this proxy's timeout.
     */
    private var handler = Handler(Looper.getMainLooper())

    /**
     * bindService stamps this value onto the account, and checkLoginWay compares it with
     * Auth.getCurrentLoginWay().
     */
    abstract fun getLoginWay(): Int

    fun logError(text: String) {
        Logger.e("Auth-${getTag()}", text)
    }

    fun logInfo(text: String) {
        Logger.i("Auth-${getTag()}", text)
    }

    /**
     * 登陆cancel回调
     */
    fun onLoginCancel() {
        stopLoginTimeout()
        logInfo("onLoginCancel")
        listener?.onLoginCancel()
    }

    /**
     * 登陆成功回调
     */
    fun onLoginSuccess(account: Account) {
        stopLoginTimeout()
        // AccountManager is updated before the listener and the LoginSuccessEvent, so both already
        // see the new account as current and as the login account.
        AccountManager.setAccount(account)
        AccountManager.setLoginAccount(account)
        listener?.onLoginSuccess(account)
        Sly.滑.滑(LoginSuccessEvent(account.uid, account.ticket))

    }

    /**
     * 登陆失败回调
     */
    fun onLoginFailed(result: AuthFailResult) {
        stopLoginTimeout()
        logInfo("onLoginFailed: $result")
        listener?.onLoginFailed(result)
    }

    /**
     * 处理用户信息
     * true 表示登陆状态未定
     * false 表示已经被拦截或回调
     */
    abstract fun updateUser(): Boolean

    /**
     * 添加登陆超时
     */
    fun startLoginTimeout() {
        logError("startLoginTimeout $this")
        // Drops any earlier pending timeout, so repeated starts leave only one runnable armed.
        handler.removeCallbacksAndMessages(null)
        val runnable = Runnable {
            //登陆超时
            onLoginFailed(AuthFailResult(AuthFailResult.FailType.AUTH_ARCH, 900003,
                    "udb timeout", ""))
        }
        // If nothing stops it within timeoutMillis, onLoginFailed reports AUTH_ARCH code 900003
        // and also clears this handler's queue.
        handler.postDelayed(runnable, timeoutMillis)
    }

    /**
     * 停止登陆超时
     */
    fun stopLoginTimeout() {
        logInfo("stopLoginTimeout $this")
        // Passing null removes every callback and message on this handler, including the pending
        // timeout runnable.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * 策略数据解析
     */
    fun parseStrategyJson(data: String?): LoginFailExtra? {
        // Any exception, including a malformed JSON body or a strategy string that is too short,
        // is swallowed and yields null.
        try {
            data?.let {
                // optString gives an empty string rather than null for a missing key, so the let
                // below still runs; parseLoginFailExtra then throws on substring(1, -1) and the
                // catch returns null.
                val result = JSONObject(it).optString("strategy_data")
                result?.let {
                    return parseLoginFailExtra(it)
                }
            }
        } catch (e: Throwable) {
        }
        return null
    }

    fun parseStrategyMap(data: Map<String, String>?): LoginFailExtra? {
        try {
            data?.let {
                // A missing key yields null here, so the method returns null without parsing.
                val result = it["strategy_data"]
                result?.let {
                    return parseLoginFailExtra(it)
                }
            }
        } catch (e: Throwable) {
        }
        return null
    }

    private fun parseLoginFailExtra(data: String): LoginFailExtra? {
        //去掉首尾引号，并还原被转义的引号
        val enableImLoginTag = "\\\""
        val enableImLoginReplace = "\""
        // Example: the value "{\"k\":1}" (quotes included) becomes {\"k\":1} here and {"k":1}
        // after the replacement below; data shorter than two characters throws, which the public
        // parse methods catch.
        val setting = data.substring(1, data.length - 1)
        val extra = JsonUtil.fromJson(
            setting.replace(
                enableImLoginTag,
                enableImLoginReplace,
                false
            ).replace(
                enableImLoginTag,
                enableImLoginReplace,
                false
            ), LoginFailExtra::class.java
        )
        // The nested setting string is unescaped the same way and parsed into loginFailExtraData;
        // if the outer parse gave null, the method returns null.
        extra?.let {
            it.loginFailExtraData = JsonUtil.fromJson(
                it.setting.replace(
                    enableImLoginTag,
                    enableImLoginReplace,
                    false
                ), LoginFailExtraData::class.java
            )
        } ?: return null
        return extra
    }

    abstract fun getTag(): String

    /**
     * 服务bind
     */
    fun bindService(account: Account, autoLogin: Boolean) {
        // The timeout is cleared first, so an early return from the login-way check leaves no
        // timeout running and sends no callback to the listener.
        stopLoginTimeout()
        logInfo("bind2Service $autoLogin, loginWay:${getLoginWay()} currentLoginWay:${Auth.getCurrentLoginWay()} account:$account")
        if (!checkLoginWay()) {
            return
        }
        ServiceBinder.bind(account.uid, object : ServiceBinder.AuthBindCallback {
            override fun onBindFail(errorCode: ServiceBinder.ErrorCode, e: Exception?) {
                logInfo("bind service failed,code:${errorCode.code()},sdk:${errorCode.sdkVersion()},srv:${errorCode.serverName()},des:${errorCode.description()}")
                onLoginFailed(AuthFailResult(AuthFailResult.FailType.AUTH_ARCH, 900006,
                        "bind user failed: $errorCode", ""))
            }

            override fun onBindSuccess(response: ServiceBinder.BindResponse) {
                logInfo("bind service success.autoLogin:$autoLogin, mNeedLoginInterceptor: ${needInterceptor},account:$account")
                // With the interceptor on, the listener gets onLoginInterceptor with the
                // unmodified account and onLoginSuccess is not called, so AccountManager is not
                // updated on this path.
                if (needInterceptor) {
                    //需要登陆拦截时回调
                    listener?.onLoginInterceptor(account)
                } else {
                    // Copies the bound account, marks it auto-login and stamps this proxy's login
                    // way before reporting success.
                    val builder = Account.AccountBuilder(account)
                    builder.setAutoLogin(true)
                    //登陆方式需要强制设置为当前登陆方式
                    builder.setLoginWay(getLoginWay())
                    onLoginSuccess(builder.build())
                }
            }

            override fun onKickOut(userId: Long, resultCode: Int, description: String) {
                logInfo("onkickout userid: $userId, resultCode: $resultCode, description: $description")
                // Logout runs before the KickOutEvent is passed on, so the account is already
                // cleared when the event is handled.
                logout()
                Sly.滑.滑(KickOutEvent(userId, resultCode, description))
            }
        })
    }

    private fun checkLoginWay(): Boolean {
        // With the USE_LOGIN_WAY_CHECK config off, every proxy passes; with it on, only a proxy
        // whose login way equals Auth's current one may bind.
        if (!AppConfigV2.getBoolean(AppConfigKey.USE_LOGIN_WAY_CHECK)) {
            return true
        }
        return Auth.getCurrentLoginWay() == getLoginWay()
    }

    /**
     * 检查登陆资源，开启登陆超时
     */
    fun checkAndStartTimeout() {
        // Without an AuthCore instance, no timeout starts and no callback is made.
        if (AuthCore.getInstance() == null) {
            Logger.e("Auth-${getTag()}", "Auth is uninitialized!!")
            return
        }

        // A false result means the outcome was already delivered or intercepted, so no timeout is
        // armed.
        if (updateUser()) {
            startLoginTimeout()
        }
    }

    companion object {
        /**
         * 注销
         */
        @JvmStatic
        fun logout() {
            try {
                // A failure here is only logged; the rest of logout still runs.
                tv.athena.thirdparty.api.ufdc5_2.滑(AccountManager.getAccount().thirdPartyType)
            } catch (e: Exception) {
                Logger.e("LoginProxy", "logout fail ${e.message}")
            }
            //解绑service
            ServiceBinder.unbind(object : ServiceBinder.AuthUnbindCallback {
                override fun onSuccess(desc: String) {
                    Logger.i("LoginProxy", "unbind service success.")
                }
            })
            // The current account is saved as the last account before it is replaced.
            AccountManager.setLastAccount(AccountManager.getAccount())
            if (AccountManager.getUid() == AccountManager.getLoginAccount().uid) {
                //当前账号即登陆账号时，把登陆账号标记为未登陆
                AccountManager.setLoginAccount(Account.AccountBuilder(AccountManager.getLoginAccount()).setLoginState(false).build())
            }
            // Replaces the current account with one built with no fields set.
            AccountManager.setAccount(Account.AccountBuilder().build())

            Sly.滑.滑(LogoutEvent())
        }

        @JvmStatic
        fun formatPhoneNumber(countryCode: Int, phoneNum: String): String {
            // Example: countryCode 44 and "12345" give "004412345"; nothing is validated or
            // stripped.
            return "00$countryCode$phoneNum"
        }
    }

    fun getNeedInterceptor() = needInterceptor
    fun getListener() = listener
}
