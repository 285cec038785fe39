/*
 * Hosts the login screens in one container, shows the privacy dialogs, shows a dialog for the
 * kick-out reason passed in the launch intent, and turns the view model's login results into
 * snackbars, toasts, dialogs or a web page. WeChat, QQ and one-key logins all follow the same
 * path: fetch the OAID, request READ_PHONE_STATE, send the statistics reports, then call the view
 * model. The login goes ahead whether the permission is granted or not. The fields isLoginPending,
 * jumpHomePending, pendingThirdPartyProduct and pendingOneKeyToken are shared between the login
 * entry points, tryJumpHome, finishPendingLogin and onResume. loginThirdParty and loginWithToken
 * only store their argument on the first call. A login starts on the second call, which onResume
 * makes while a value is stored.
 */
package com.dorvarex.girgir.login.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.dorvarex.girgir.commonresource.bean.AppVersionUpgradeEvent
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.commonresource.util.TimeCatchHelper
import com.dorvarex.girgir.commonresource.util.TimeCatchType
import com.dorvarex.girgir.framework.auth.Auth
import com.dorvarex.girgir.framework.auth.AuthFailResult
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.hugo.DebugLog
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.framework.platform.IDialog
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.LanguageUtil
import com.dorvarex.girgir.framework.util.ParamUtils
import com.dorvarex.girgir.framework.util.StartupTracer
import com.dorvarex.girgir.framework.util.StatusBarUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.UrlUtils
import com.dorvarex.girgir.framework.widget.dialog.hideLoading
import com.dorvarex.girgir.framework.widget.dialog.showLoading
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.hiido.api.IOaid
import com.dorvarex.girgir.login.IAccountService
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.login.IPrivacyService
import com.dorvarex.girgir.login.R
import com.dorvarex.girgir.login.been.PreLoginSucEvent
import com.dorvarex.girgir.login.event.KickOutActivityDestroyEvent
import com.dorvarex.girgir.login.fragment.LoginMainPageFragment
import com.dorvarex.girgir.login.fragment.PasswordLoginFragment
import com.dorvarex.girgir.login.fragment.PhoneLoginFragment
import com.dorvarex.girgir.login.jumpfirstactivity.JumpFirstActivityUtil
import com.dorvarex.girgir.login.privacy.dialog.PrivacyDialog
import com.dorvarex.girgir.login.privacy.dialog.SimplePrivacyDialog
import com.dorvarex.girgir.login.snackbar.LoginSnackBarManager
import com.dorvarex.girgir.login.util.LoginInfoHelper
import com.dorvarex.girgir.login.util.OneKeyManager
import com.dorvarex.girgir.login.viewmodel.LoginViewModel
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.update.api.IUpdateService
import com.dorvarex.girgir.webview.api.IWebViewService
import com.norvino.queue.scene.IScene
import com.yy.hiidostatis.api.HiidoSDK

import kotlinx.android.synthetic.main.login_activity_single.container
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.system.exitProcess

import log.Logger

import service.ServiceLocator

import tv.athena.annotation.MessageBinding
import tv.athena.thirdparty.api.ThirdPartyProduct

import cache.CacheManager
import privacy.PrivacyState
import event.PrivacyHdidChangeEvent
import scene.LoginScene

private const val TAG = "LoginActivity"

/**
 * LoginActivity 登录页面
 */
class LoginActivity : BaseActivity() {

    /**
     * Read from the launch extra in onCreate and false when the extra is absent.
     */
    var hideBackPress = false
    /**
     * Set to true when a WeChat or QQ login starts with i == 1 and by the second call of a pending
     * login. While it is true, tryJumpHome defers the one-key jump instead of starting it. Cleared
     * by tryJumpHome and finishPendingLogin.
     */
    private var isLoginPending = false
    /**
     * Time of the last back press that did not exit, used by exitApp. Zero means no press has been
     * recorded, so the first press can never exit.
     */
    var lastBackPressTime: Long = 0
    /**
     * Non-null only between the first and second call of loginThirdParty. onResume makes the
     * second call.
     */
    var pendingThirdPartyProduct: ThirdPartyProduct? = null
    /**
     * Set only by tryJumpHome while a login is pending. finishPendingLogin replays the jump when
     * it finds this set.
     */
    var jumpHomePending = false  //判断延时跳转过程中，是否有登录发生
    /**
     * Empty means no one-key token is waiting. A non-empty value is replayed through
     * loginWithToken in onResume.
     */
    var pendingOneKeyToken = ""  //一键登录
    /**
     * Makes the OAID warm-up in onResume run once per activity instance.
     */
    var isFirstResume = true

    /**
     * Scoped to this activity, so the same view model survives configuration changes. Its LiveData
     * is observed in observeViewModel.
     */
    private val viewModel: LoginViewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }

    /**
     * Lazy because container only exists after setContentView in onCreate.
     */
    private val snackBarManager: LoginSnackBarManager by lazy { LoginSnackBarManager(this, container) }

    /**
     * Chooses the branch in runAfterPhonePermission. WECHAT and QQ start their own logins, while
     * SMS and PASSWORD only run the callback passed through gotoLogin.
     */
    enum class LoginType {
        SMS,
        WECHAT,
        QQ,
        PASSWORD,
    }

    companion object Launcher {
        const val HIDE_BACK_PRESS_KEY = "ARGS_HIDE_BACKPRESS"
        const val KICK_OUT_TYPE_KEY = "KickOutType"

        /**
         * Uses DrawableUtil.context when context is null and returns without starting anything if
         * both are null. NEW_TASK is added whenever the passed context is not an Activity, which
         * includes a null context. Starting an activity from a non-activity context needs that
         * flag.
         */
        fun start(context: Context?, hideBackPress: Boolean, kickOutType: Int, isShowPrivacy: Boolean, kickOutContent: String?) {
            val c = context ?: DrawableUtil.context ?: return

            Intent(c, LoginActivity::class.java).apply {
                putExtra(HIDE_BACK_PRESS_KEY, hideBackPress)
                putExtra(KICK_OUT_TYPE_KEY, kickOutType)
                putExtra("isShowPrivacy", isShowPrivacy)
                putExtra("key_kickout_content", kickOutContent)
                if (context !is Activity) {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                c.startActivity(this)
            }
        }

        /**
         * Passes the enum's int value on to start.
         */
        fun startWithKickOutType(context: Context?, hideBackPress: Boolean, kickOutType: ILoginService.KickOutType, isShowPrivacy: Boolean, kickOutContent: String?,) {
            return start(
                context,
                hideBackPress,
                kickOutType.value,
                isShowPrivacy,
                kickOutContent,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StartupTracer.trace("LoginActivity onCreate start")
        // Removes the window's background drawable, so only the layout draws behind the fragments.
        window.setBackgroundDrawable(null)
        setContentView(R.layout.login_activity_single)
        hideBackPress = intent.getBooleanExtra(HIDE_BACK_PRESS_KEY, false)
        // The main page is added without a back-stack entry. This keeps the back-stack count at 0
        // on the main page, which onBackPressed uses to send the user home.
        switchFragment("login_main_fragment")

        observeViewModel()
        handleKickOutIntent()

        val pS = ServiceLocator.getService(IPrivacyService::class.java)

        // Account initialisation runs only if the privacy service exists and reports the agreement
        // as accepted.
        if (pS != null && pS.isAgreePrivacyAgreement()) {
            ServiceLocator.getService(IAccountService::class.java)?.init()
        }
        // Marks the login activity as existing. onDestroy resets the flag.
        ServiceLocator.getService(ILoginService::class.java)?.setLoginActExistStatus(true)
        StatusBarUtil.initStatusBar(this)
        postStatusBarSetup()
        StartupTracer.trace("LoginActivity onCreate end")

        // The first privacy dialog appears 1000 ms after creation. showFirstPrivacyDialog checks
        // again that the activity is still alive when the delay ends.
        container.postDelayed({
            showFirstPrivacyDialog()
        }, 1000)
    }

    /**
     * The new intent is not stored with setIntent, so the kick-out extras read from intent still
     * come from the launching intent. Only the view model is refreshed.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        viewModel.refresh()
    }

    override fun onRestart() {
        super.onRestart()
        Logger.d(TAG, "onRestart() initNewIntent")
        viewModel.refresh()
    }

    override fun onResume() {
        super.onResume()
        Logger.d(TAG, "onWindowFocusChanged() resume")
        // Starts and immediately stops the Splash timing under key2. The safe call covers a null
        // result from start.
        TimeCatchHelper.start(TimeCatchType.Splash, "key2")?.stop()
        // Replays a stored token. Because the token is non-empty, this call to loginWithToken
        // takes the path that starts the login.
        if (pendingOneKeyToken.isNotEmpty()) {
            loginWithToken(pendingOneKeyToken)
        }
        // Same replay for a stored WeChat or QQ product. If both a token and a product are
        // pending, both logins start.
        if (pendingThirdPartyProduct != null) {
            loginThirdParty(pendingThirdPartyProduct!!)
        }

        if (isFirstResume) {
            isFirstResume = false
            // Launched on the main dispatcher. The OAID result is discarded, because the call only
            // primes the value for later login paths.
            lifecycleScope.launch(Dispatchers.Main) {
                // Warms up the OAID on the first resume
                ServiceLocator.getService(IOaid::class.java)?.getOaidSuspend()
            }
        }
    }

    /**
     * Called from the login-result observer for every failure, so a jump deferred during that
     * login is either replayed or dropped.
     */
    fun finishPendingLogin() {
        // Both flags are cleared; only a jump that tryJumpHome deferred is replayed. With
        // isLoginPending false, tryJumpHome takes the startOneKey branch instead of deferring again.
        if (isLoginPending || jumpHomePending) {
            val jumpDeferred = jumpHomePending
            jumpHomePending = false
            isLoginPending = false
            if (jumpDeferred) {
                tryJumpHome()
            }
        }
    }

    override fun onDestroy() {
        OneKeyManager.release()
        ServiceLocator.getService(ILoginService::class.java)?.setLoginActExistStatus(false)
        super.onDestroy()
    }

    /**
     * Every attached fragment receives every result, whatever the request code, and each fragment
     * must filter the codes itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager
            .fragments
            .forEach {
                it.onActivityResult(requestCode, resultCode, data)
            }
    }

    @MessageBinding
    fun onKickOutActivityDestroyEvent(evt: KickOutActivityDestroyEvent) {
        // Writes only when the value is not already true, so observers are not notified of a
        // repeated true.
        if (viewModel.kickOutLiveData.value != true) {
            viewModel.kickOutLiveData.value = true
        }
    }

    @MessageBinding
    fun onAppVersionUpgradeEvent(evt: AppVersionUpgradeEvent) {
        // Any non-zero state hides the loading dialog. Only state 0 starts an upgrade, and only
        // after privacy consent. Without consent a toast explains why the upgrade did not start.
        if (evt.state != 0) {
            hideLoading()
        } else if (PrivacyState.agreed.value) {
            // The loading dialog is shown before the update service is asked to run the upgrade on
            // this page.
            showLoading(10000L, false)
            ServiceLocator.getService(IUpdateService::class.java)?.updateOnLoginPage(this)
        } else {
            ToastUtil.showToast(getString(R.string.label_login_upgrade_need_privacy))
        }
    }

    @MessageBinding
    fun preLoginSucEvent(evt: PreLoginSucEvent) {
        // A true jumpHomeLiveData value means the jump to home already happened, so the event is
        // ignored. A failed pre-login only logs.
        val isHomeJumped = viewModel.jumpHomeLiveData.value
        if (isHomeJumped == true) {
            Logger.d(TAG, "preLoginSucEvent，mJumpHome true")
            return
        }
        Logger.d(TAG, "preLoginSucEvent() success: ${evt.success}")
        if (evt.success) {
            tryJumpHome()
        }
    }

    @MessageBinding
    fun onPrivacyConfirmAndHdidChangeEvent(evt: PrivacyHdidChangeEvent) {
        // Reports a statistics event through IHiido when the privacy and hdid change event
        // arrives. Nothing is sent if the service is missing.
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20001", "0001", "")
    }

    override fun currentScene(): Class<out IScene> {
        return LoginScene::class.java
    }

    private fun showFirstPrivacyDialog() {
        if (!isFinishing && !isDestroyed) {
            // Accepting the first-scene dialog tells the view model that privacy was agreed.
            showPrivacyDialog(IPrivacyService.Scenes.FIRST) {
                viewModel.onPrivacyAgreed()
            }
        }
    }

    fun handleKickOutIntent() {
        // A missing extra reads as 0.
        val kickOutType = intent.getIntExtra(KICK_OUT_TYPE_KEY, 0)

        // When kickOutType is None, only kickOutLiveData is set to true. For any other type the
        // pending kick-out event is consumed first, and then the dialog for that type is shown. An
        // unknown type shows no dialog.
        if (kickOutType != ILoginService.KickOutType.None.value) {
            var content = intent.getStringExtra("key_kickout_content")
            ServiceLocator.getService(ILoginService::class.java)?.consumeKickOutEvent()
            if (kickOutType == ILoginService.KickOutType.MultiLogin.value) {
                ServiceLocator.getService(ILoginService::class.java)?.showKickOutDialog(
                    this,
                    "",
                    getString(R.string.login_kick_out_content),
                    ""
                )
            } else if (kickOutType == ILoginService.KickOutType.AccountCancel.value) {
                // The cancelled account's uid comes from the config store and is 0 when the store
                // or the key is missing. For example, a stored 42 is formatted into the message as
                // "42".
                val uid = CacheManager.getConfigStore()?.getLong("account_cancel_login_uid", 0L) ?: 0L
                ServiceLocator.getService(ILoginService::class.java)?.showKickOutDialog(
                    this, "",
                    String.format(getString(R.string.kick_out_account_cancel_msg), uid.toString()),
                    ""
                )
            } else if (kickOutType == ILoginService.KickOutType.Prohibition.value) {
                ServiceLocator.getService(ILoginService::class.java)
                    ?.showKickOutDialog(
                        this, "",
                        content.takeIf { BooleanUtil.isTrue(it?.isNotEmpty()) } ?: getString(R.string.login_kick_out_prohibition_msg),
                        ""
                    )
            } else if (kickOutType == ILoginService.KickOutType.ResetPassword.value) {
                // A reset password needs no login service. The dialog offers only an OK button and
                // cannot be dismissed by a back press or an outside touch.
                CommonDialog.Builder()
                    .content(DrawableUtil.getString(R.string.login_reset_pwd_dialog_content))
                    .confirmText(DrawableUtil.getString(R.string.ok))
                    .hideCancel(true)
                    .gravity(Gravity.CENTER)
                    .cancelOnTouchOutside(false)
                    .cancelable(false)
                    .build()
                    .show(this)
            }
        } else {
            viewModel.kickOutLiveData.value = true
        }
    }

    fun observeViewModel() {
        // Every emission registers another callback. Whichever callback fires finishes this
        // activity when the first activity is opened, unless it is already finishing.
        viewModel.jumpHomeLiveData.observe(this, Observer {
            JumpFirstActivityUtil.register(object : JumpFirstActivityUtil.JumpCallBack {
                override fun onJumpFirst() {
                    if (!isFinishing) {
                        finish()
                    }
                }
            })
        })

        viewModel.openConfirmLiveData.observe(this, Observer {
            // Without userInfo nothing happens. Otherwise the confirm page opens with the login
            // type of the current third-party product, which is 0 when the service is missing, and
            // this activity finishes.
            val userInfo = viewModel.userInfo ?: return@Observer
            ServiceLocator.getService(ILoginService::class.java)?.toConfirmInfoActivity(
                this,
                userInfo,
                viewModel.confirmPhone,
                ServiceLocator.getService(ILoginService::class.java)?.getLoginType(
                    viewModel.thirdPartyProduct
                ) ?: 0
            )
            finish()
        })

        viewModel.loginResultLiveData.observe(this, Observer {
            // A null result is ignored.
            it ?: return@Observer
            // Error code -16 opens the returned URL in a web view with a lang parameter for the
            // current language. The pending login is finished before the page opens.
            if (it.errorCode == -16) {
                finishPendingLogin()
                ServiceLocator.getService(IWebViewService::class.java)
                    ?.openWebView(
                        this,
                        ParamUtils.addParam(it.url, "lang", LanguageUtil.getLanguage())
                    )
            } else {
                when (it.resultCode) {
                    // The snackbar type is chosen from resultCode. For example, 400012 shows type
                    // 3, 400003 shows type 9, and an unlisted code shows type -1 with the server
                    // message plus a toast.
                    1200001, 200001 -> {
                        showSnackBar(-1)
                        if (viewModel.loginFrom == LoginViewModel.LoginFrom.THIRD_PART) {
                            // A third-party failure with the WeChat product gets the
                            // uninstall-WeChat toast. Every other failure in this branch gets the
                            // generic toast.
                            if (viewModel.thirdPartyProduct == ThirdPartyProduct.WECHAT) {
                                ToastUtil.showToast(R.string.login_fail_uninstall_wechat)
                            } else {
                                ToastUtil.showToast(R.string.login_fail_toast)
                            }
                        } else {
                            ToastUtil.showToast(R.string.login_fail_toast)
                        }
                    }
                    400002 -> {
                        showSnackBar(8)
                    }
                    400003 -> {
                        showSnackBar(9)
                    }

                    400011, 400013 -> {
                        showSnackBar(-2)
                    }
                    400012, 400014 -> {
                        showSnackBar(3)
                    }
                    400006, 410014 -> {
                        showAccountBandDialog(it)
                    }
                    400005, 910017 -> {
                        // Button text and URL default to empty strings when the extra data is
                        // missing. The URL of the result is passed as the first argument.
                        val btnText = it.loginFailExtra?.loginFailExtraData?.btnText ?: ""
                        val btnUrl = it.loginFailExtra?.loginFailExtraData?.btnUrl ?: ""
                        showSnackBar(-3, it.url, btnText, btnUrl)
                    }
                    910014 -> {
                        showSnackBar(-3, it.message)
                    }

                    else -> {
                        showSnackBar(-1, it.message)
                        ToastUtil.showToast(R.string.login_fail_toast)
                    }
                }
                // Runs after each non -16 result, so a jump that tryJumpHome deferred is replayed
                // once the login has failed.
                finishPendingLogin()
            }
        })

        viewModel.snackbarLiveData.observe(this, Observer {
            // A null value clears the snackbar. Otherwise args are spread as varargs.
            if (it == null) {
                snackBarManager.clear()
            } else {
                snackBarManager.show(it.type, *it.args)
            }
        })

        viewModel.loadingLiveData.observe(this, Observer {
            // A null value leaves the loading dialog unchanged.
            it ?: return@Observer
            if (it) {
                showLoadingDialog()
            } else {
                hideLoadingDialog()
            }
        })
    }

    @DebugLog
    fun postStatusBarSetup() {
        // Posted to the decor view's queue, so the adjustment runs after the current message, once
        // the content view set in onCreate is attached.
        this@LoginActivity.window?.decorView?.post {
            DimensionUtil.adjustStatusBar(this@LoginActivity)
        }
    }

    /**
     * A null view is ignored. The view must already have layout params, because their height is
     * set to the status bar height. Below API 23 the view also gets a solid background colour.
     */
    fun setTransparencyBar(vgMain: View?) {
        if (vgMain == null) return
        StatusBarUtil.makeTransparent(this)
        vgMain.layoutParams = vgMain.layoutParams.apply {
            height = DimensionUtil.getStatusBarHeight(this@LoginActivity)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            vgMain.setBackgroundColor(resources.getColor(R.color.bg_8_ffcccccc))
        }
    }

    /**
     * Acts only when one-key login is supported and the main page is in the container. For
     * example, a WeChat login from page 1 sets isLoginPending to true. A pre-login success then
     * only sets jumpHomePending. When that login fails, finishPendingLogin clears both flags and
     * calls this method again, which now starts one-key login with the page's phone number.
     */
    fun tryJumpHome() {
        if (!OneKeyManager.isSupported()) {
            //oneKey 不可用
            return
        }
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)

        if (currentFragment is LoginMainPageFragment) {
            if (isLoginPending) {
                jumpHomePending = true
                isLoginPending = false
            } else {
                jumpHomePending = false
                isLoginPending = false
                val phoneNumber = currentFragment.phoneNumber
                OneKeyManager.startOneKey(this, phoneNumber)
            }
        }
    }

    private fun showSnackBar(type: Int, vararg args: String) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        // On the main page the snackbar info is also stored in OneKeyManager. Every call, on any
        // page, forwards to the view model.
        if (currentFragment is LoginMainPageFragment) {
            val infoManager = OneKeyManager
            Logger.d(TAG, "LoginMainPageFragment snackbarInfo:${infoManager.snackbarInfo}")
            infoManager.snackbarInfo = LoginViewModel.SnackbarInfo(type, args)
        }
        Logger.d(TAG, "showSnackBar snackbarInfo:" + OneKeyManager.snackbarInfo)
        viewModel.showSnackbar(type, *args)
    }

    /**
     * The phone and password pages go onto the back stack, so back returns to the main page. An
     * unknown tag does nothing. commitAllowingStateLoss also commits after the state has been
     * saved, but such a transaction can be lost on restore.
     */
    fun switchFragment(showTag: String) {
        when (showTag) {
            "login_phone_fragment" -> {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, PhoneLoginFragment(), showTag)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
            }
            "login_main_fragment" -> {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, LoginMainPageFragment(), showTag)
                    .commitAllowingStateLoss()
            }
            "login_password_fragment" -> {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, PasswordLoginFragment(), showTag)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
            }
        }
    }

    override fun onBackPressed() {
        val count = supportFragmentManager.backStackEntryCount
        Logger.d(TAG, "onBackPressed() count: $count")
        // With no back-stack entry, the user is sent to the home screen instead of finishing the
        // activity. If the home intent cannot be started, the double-press exit in exitApp takes
        // over.
        if (count == 0) {
            try {
                val i = Intent(Intent.ACTION_MAIN)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                i.addCategory(Intent.CATEGORY_HOME)
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
                Logger.e(TAG, "onBackPressed fail", e)
                exitApp()
            } catch (e: SecurityException) {
                Logger.e(TAG, "onBackPressed fail", e)
                exitApp()
            }
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    override fun finish() {
        // Hides the soft keyboard before the window goes away, for every finish path.
        this.hideKeyboard()
        super.finish()
    }

    fun exitApp() {
        // A second call within 2000 ms of the recorded press exits the app. For example, a press
        // at 10,000 ms is recorded. A press at 11,500 ms (1,500 ms later) finishes the task's
        // activities, clears Glide and kills the process. A press at 12,500 ms instead records a
        // new time and shows the toast again.
        if (lastBackPressTime > 0 && System.currentTimeMillis() - lastBackPressTime <= 2000) {
            finishAffinity()

            GlideUtilsKt.clear(this)

            exitProcess(0)
        } else {
            lastBackPressTime = System.currentTimeMillis()
            Toast.makeText(applicationContext, R.string.home_exit_the_application, Toast.LENGTH_SHORT).show()
        }
    }

    private fun checkOaidAndGo(i: Int, type: LoginType, function: (() -> Unit)?) {
        // Waits for the OAID, then shows the second privacy dialog unless the activity is
        // finishing. Confirming it leads to the permission request and then the login.
        lifecycleScope.launch(Dispatchers.Main) {
            ServiceLocator.getService(IOaid::class.java)?.getOaidSuspend()
            if (!isFinishing) {
                showSecondPrivacyDialog {
                    requestPhonePermissionAndLogin(i, type, function)
                }
            }
        }
    }

    fun gotoLogin(i: Int, privacyCheckBox: ImageView, loginType: LoginType, function: (() -> Unit)? = null) {
        // SMS with any i other than 2 and PASSWORD with any i other than 6 only open their page
        // and start no login.
        if (loginType == LoginType.SMS && i != 2) {
            switchToPhoneLogin()
            return
        } else if (loginType == LoginType.PASSWORD && i != 6) {
            switchToPasswordLogin()
            return
        }

        // With the box unchecked, the agreement dialog is shown. Agreeing checks the box and calls
        // this method again, which now passes the check. Declining ends the attempt.
        if (!privacyCheckBox.isSelected) {
            showAgreePrivacyAndUserAgreementDialog(privacyCheckBox) { isAgree ->
                if (isAgree) {
                    val isWechatOrQQ = loginType == LoginType.WECHAT || loginType == LoginType.QQ
                    isLoginPending = i == 1 && isWechatOrQQ

                    viewModel.onPrivacyAgreed()
                    privacyCheckBox.isSelected = true
                    gotoLogin(i, privacyCheckBox, loginType, function)
                }
            }
            return
        }

        // Only a WeChat or QQ login with i == 1 is marked pending, so tryJumpHome waits for its
        // result. For example, gotoLogin(1, checked box, QQ) sets the flag, fetches the OAID,
        // shows the second dialog and ends in loginQq(1).
        isLoginPending = i == 1 && (loginType == LoginType.WECHAT || loginType == LoginType.QQ)

        checkOaidAndGo(i, loginType, function)
    }

    /**
     * If no fragment is in the container, no dialog appears and function is never called. The
     * dialog's answer is written back into the checkbox state.
     */
    private fun showAgreePrivacyAndUserAgreementDialog(privacyCheckBox: ImageView, function: (isAgree: Boolean) -> Unit) {
        if (privacyCheckBox.isSelected) {
            function(true)
            return
        }
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        currentFragment?.let {
            val simplePrivacy = with(SimplePrivacyDialog()) {
                callback = { isAgree ->
                    privacyCheckBox.isSelected = isAgree
                    function(isAgree)
                }
                this
            }
            simplePrivacy.show(it)
        }
    }

    fun showAgreePrivacyDialog(privacyCheckBox: ImageView, callback: (isAgree: Boolean) -> Unit) {
        showAgreePrivacyAndUserAgreementDialog(privacyCheckBox, callback)
    }

    /**
     * Shows the phone page and records fixed loginType and loginPage values in LoginInfoHelper for
     * that page.
     */
    fun switchToPhoneLogin() {
        switchFragment("login_phone_fragment")
        LoginInfoHelper.loginType = 3
        LoginInfoHelper.loginPage = 2
    }

    fun switchToPasswordLogin() {
        switchFragment("login_password_fragment")
    }

    /**
     * Records loginType 7 and the given page in LoginInfoHelper before the view model starts the
     * WeChat login.
     */
    fun loginWechat(i: Int) {
        LoginInfoHelper.loginType = 7
        LoginInfoHelper.loginPage = i
        viewModel.login(this, ThirdPartyProduct.WECHAT)
    }

    fun loginQq(i: Int) {
        LoginInfoHelper.loginType = 8
        LoginInfoHelper.loginPage = i
        viewModel.login(this, ThirdPartyProduct.QQ)
    }

    /**
     * Granted, denied and failed requests all continue to the login. Only a grant sets the
     * phonePermissionGranted flag.
     */
    private fun requestPhonePermissionAndLogin(i: Int, type: LoginType, function: (() -> Unit)?) {
        try {
            requestPermission(object : BaseActivity.PermissionCallback {
                override fun hasPermission() {
                    Logger.d("PrivacyDialog", "requestEachCombined granted true")
                    UrlUtils.phonePermissionGranted = true
                    runAfterPhonePermission(i, type, function)
                }

                override fun noPermission() {
                    Logger.d("PrivacyDialog", "requestEachCombined granted false")
                    runAfterPhonePermission(i, type, function)
                }
            }, Manifest.permission.READ_PHONE_STATE)
        } catch (e: Exception) {
            Logger.d(TAG, "requestEachCombined error:" + e.stackTraceToString())
            runAfterPhonePermission(i, type, function)
        }
    }

    /**
     * Sends the app-run and channel reports before each login. For SMS and PASSWORD the caller's
     * callback does the login, and a null callback does nothing.
     */
    private fun runAfterPhonePermission(i: Int, type: LoginType, function: (() -> Unit)?) {
        Logger.d(TAG, "runAfterPhonePermission")
        HiidoSDK.instance().appRun()
        ServiceLocator.getService(IUserService::class.java)?.sendChannelReportInfo()
        when (type) {
            LoginType.QQ -> loginQq(i)
            LoginType.WECHAT -> loginWechat(i)
            LoginType.SMS -> function?.invoke()
            LoginType.PASSWORD -> function?.invoke()
        }
    }

    private fun performThirdPartyLogin(product: ThirdPartyProduct) {
        HiidoSDK.instance().appRun()
        ServiceLocator.getService(IUserService::class.java)?.sendChannelReportInfo()
        viewModel.login(this, product)
    }

    //wechat和qq第三方登录
    private fun startThirdPartyLogin(product: ThirdPartyProduct) {
        try {
            // If the permission was denied the same day, the thrown exception skips the request.
            // The catch block then logs in without asking again.
            if (ServiceLocator.getService(IPrivacyService::class.java)?.isPhonePermissionDeniedSameDay() == true) {
                throw Exception("PhonePermissionDeniedSameDay")
            }
            requestPermission(object : BaseActivity.PermissionCallback {
                override fun hasPermission() {
                    Logger.d(TAG, "loginThirdParty Permission granted true")
                    UrlUtils.phonePermissionGranted = true
                    performThirdPartyLogin(product)
                }

                override fun noPermission() {
                    Logger.d(TAG, "loginThirdParty Permission granted false")
                    performThirdPartyLogin(product)
                }
            }, Manifest.permission.READ_PHONE_STATE)
        } catch (e: Exception) {
            Logger.d(TAG, "loginThirdParty Permission error:" + e.stackTraceToString())
            performThirdPartyLogin(product)
        }
    }

    //pending login: the first call only stores the product, the next call starts the login
    fun loginThirdParty(product: ThirdPartyProduct) {
        // Only the product from the second call starts the login. When onResume replays the stored
        // product, both calls carry the same value.
        if (pendingThirdPartyProduct == null) {
            pendingThirdPartyProduct = product
            return
        }
        pendingThirdPartyProduct = null
        isLoginPending = true

        lifecycleScope.launch(Dispatchers.Main) {
            val oaid = ServiceLocator.getService(IOaid::class.java)?.getOaidSuspend()
            Logger.d(TAG, "getOaidSuspend oaid:$oaid")
            withContext(Dispatchers.Main) {
                // The activity may have finished while the OAID was fetched, so this is checked
                // again before the login starts.
                if (!isFinishing) {
                    startThirdPartyLogin(product)
                }
            }
        }
    }

    fun hideKeyboard() {
        val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null before the decor exists, in which case nothing is hidden.
        window.peekDecorView()?.run {
            inputMethodManager.hideSoftInputFromWindow(
                this.windowToken,
                0
            )
        }
    }

    private fun showAccountBandDialog(it: AuthFailResult) {
        val loginTempInfo = Auth.loginTempInfo
        // The dialog is shown only when Auth.loginTempInfo exists and is valid. Otherwise the
        // result is only logged.
        if (!BooleanUtil.isTrue(loginTempInfo?.isValid)) {
            Logger.d(TAG, "showAccountBandDialog with invalid loginTempInfo, ignored.")
            return
        }
        // Launched in lifecycleScope, so the launch is dropped if the activity is destroyed first.
        // The dialog is also skipped once the activity is finishing.
        lifecycleScope.launch(Dispatchers.Main) {
            if (isFinishing) return@launch
            CommonDialog.Builder()
                .content(it.message)
                .confirmText(DrawableUtil.getString(R.string.ok))
                .hideCancel(true)
                .cancelOnTouchOutside(false)
                .build()
                .show(this@LoginActivity)
        }
    }

    /**
     * The second-scene dialog is queued on the dialog manager and the next queued dialog is shown.
     * Cancelling it hides the loading dialog, and confirming it runs callback.
     */
    fun showSecondPrivacyDialog(callback: () -> Unit) {
        val dialog = ServiceLocator.getService(IPrivacyService::class.java)?.getPrivacyDialog(
            this,
            IPrivacyService.Scenes.SECOND,
            secondPrivacyCallback(callback, this)
        )
        dialogManager?.addDialog(dialog as IDialog)
        dialogManager?.showNext()
    }

    fun showPrivacyDialog(scenes: IPrivacyService.Scenes, callback: () -> Unit) {
        // Returns while a privacy dialog is already showing, so the delayed first dialog and later
        // calls do not stack.
        if (PrivacyDialog.isShowing()) { //是否正在显示
            return
        }
        val dialog = ServiceLocator.getService(IPrivacyService::class.java)?.getPrivacyDialog(
            this,
            scenes,
            privacyDialogCallback(callback, this)
        )

        // Inserted into the dialog manager's queue. This method does not call showNext itself.
        dialogManager?.insertDialog(dialog as IDialog)
    }

    /**
     * onCancelled hides the loading dialog on the given activity, onConfirmed runs callback, and
     * onFinished does nothing.
     */
    private fun secondPrivacyCallback(callback: () -> Unit, activity: LoginActivity): IPrivacyService.Callback {
        return object : IPrivacyService.Callback {
            override fun onCancelled() {
                activity.hideLoading()
            }

            override fun onConfirmed() {
                callback.invoke()
            }

            override fun onFinished() {
            }
        }
    }

    /**
     * Only onConfirmed acts: it runs callback. Cancelling and finishing do nothing.
     */
    private fun privacyDialogCallback(callback: () -> Unit, activity: LoginActivity): IPrivacyService.Callback {
        return object : IPrivacyService.Callback {
            override fun onCancelled() {
            }

            override fun onConfirmed() {
                callback.invoke()
            }

            override fun onFinished() {
            }
        }
    }

    private fun loginOneKey(token: String) {
        try {
            // Same-day denial skips the permission request through the catch block, and the
            // one-key login still runs.
            if (ServiceLocator.getService(IPrivacyService::class.java)?.isPhonePermissionDeniedSameDay() == true) {
                throw Exception("PhonePermissionDeniedSameDay")
            }
            requestPermission(object : BaseActivity.PermissionCallback {
                override fun hasPermission() {
                    Logger.d(TAG, "loginOneKey requestEachCombined granted true")
                    UrlUtils.phonePermissionGranted = true
                    performOneKeyLogin(token)
                }

                override fun noPermission() {
                    Logger.d(TAG, "loginOneKey requestEachCombined granted false")
                    performOneKeyLogin(token)
                }
            }, Manifest.permission.READ_PHONE_STATE)
        } catch (e: Exception) {
            Logger.d(TAG, "loginOneKey requestEachCombined error:" + e.stackTraceToString())
            performOneKeyLogin(token)
        }
    }

    /**
     * Sends the same app-run and channel reports as the third-party path, then passes the token to
     * the view model.
     */
    private fun performOneKeyLogin(token: String) {
        HiidoSDK.instance().appRun()
        ServiceLocator.getService(IUserService::class.java)?.sendChannelReportInfo()
        viewModel.loginOneKey(token)
    }

    //pending login: the first call only stores the token, the next call starts the login
    fun loginWithToken(token: String) {
        // Only the token from the second call is used. When onResume replays, it passes the stored
        // token, so both values match.
        if (pendingOneKeyToken.isEmpty()) {
            pendingOneKeyToken = token
            return
        }
        pendingOneKeyToken = ""
        // Marks the login as pending, so tryJumpHome defers a jump until finishPendingLogin runs.
        isLoginPending = true

        lifecycleScope.launch(Dispatchers.Main) {
            val oaid = ServiceLocator.getService(IOaid::class.java)?.getOaidSuspend()
            Logger.d(TAG, "getOaidSuspend oaid:$oaid")
            withContext(Dispatchers.Main) {
                // Checked after the OAID suspension, because the activity may have finished in the
                // meantime.
                if (!isFinishing) {
                    loginOneKey(token)
                }
            }
        }
    }
}
