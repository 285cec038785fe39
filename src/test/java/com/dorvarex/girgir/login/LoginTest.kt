/*
 * Tests start the app as a logged-out user and walk through consent, each login route, failures,
 * kick-outs, logout and back navigation. They assert on the login page's widgets, toasts and
 * dialogs, on `AccountManager` and on the RPC service's uid. `end` runs after each test to close
 * the connection and clear the SIM number and third-party accounts a test set. `Server.state`
 * holds the server's user records, and one test cleans up its own changes to those records in a
 * `finally` block.
 */
package com.dorvarex.girgir.login

import account.AccountManager
import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import cc.quicklogin.sdk.open.QuickLogin
import com.dorvarex.girgir.GirgirApplication
import com.dorvarex.girgir.StartTest.Companion.dialogView
import com.dorvarex.girgir.StartTest.Companion.endConnection
import com.dorvarex.girgir.StartTest.Companion.launch
import com.dorvarex.girgir.StartTest.Companion.logIn
import com.dorvarex.girgir.StartTest.Companion.started
import com.dorvarex.girgir.framework.auth.Auth
import com.dorvarex.girgir.framework.auth.AuthFailResult
import com.dorvarex.girgir.framework.auth.IAuthListener
import com.dorvarex.girgir.home.MainActivity
import com.dorvarex.girgir.login.activity.LoginActivity
import com.dorvarex.girgir.login.privacy.dialog.PrivacyDialog
import com.dorvarex.girgir.service.IRPCService
import com.irpcservice.LocalRPCService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.AuthServer
import server.Server
import service.ServiceLocator
import tv.athena.service.api.ConnectStatus
import tv.athena.service.api.hide.IService
import tv.athena.thirdparty.api.ThirdPartyLogin
import tv.athena.thirdparty.api.ThirdPartyProduct
import java.util.concurrent.TimeUnit

/**
 * Login from the app's start, as a user who is not logged in: the privacy dialog, the phone-code,
 * password, one-key and WeChat/QQ logins checked by the server stand-in, the result codes' UI,
 * kick-outs, logout and the back key.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @After
    fun end() {
        // Closes the connection that a login or a consent opened, so the next test starts
        // disconnected.
        endConnection()
        // Clears the SIM number and the third-party accounts that a test set, so later tests see
        // no one-key or third-party account.
        QuickLogin.simPhone = ""
        ThirdPartyLogin.accounts.clear()
    }

    /**
     * The locator's `IService`, read again on each use; `!!` fails the test at once if no service
     * is registered.
     */
    private val service get() = ServiceLocator.find(IService::class.java)!!

    /**
     * Returns the snackbar text only while the snackbar is visible and an empty string otherwise,
     * so an assertion of "" means the snackbar is hidden.
     */
    private fun snackbar(login: LoginActivity): String =
        login.requireViewById<TextView>(R.id.login_snackbar_text).text.toString()
            .takeIf { login.requireViewById<View>(R.id.login_snackbar).visibility == View.VISIBLE }.orEmpty()

    private fun loginPage(): LoginActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val login = launch() as LoginActivity
        // Advances the main looper by one second, after which the tests expect the privacy dialog
        // to be showing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        dialogView(login, "PrivacyDialog")!!.requireViewById<View>(R.id.tv_privacy_agree).performClick()
        return login
    }

    /** Agreed before this run: the start opened the connection (when [connected]). */
    private fun agreedBefore(connected: Boolean = true) {
        // Waits up to 20 seconds for the application's launch tasks and fails the test if they
        // have not finished by then.
        assertTrue((RuntimeEnvironment.getApplication() as GirgirApplication).launchTasks.await(20, TimeUnit.SECONDS))
        // Marks consent as already given, so the next launch shows no privacy dialog.
        PrivacyDialog.isPrivacyAgreed = true
        // Opens the connection that agreeing would have opened; passing `connected = false` leaves
        // it closed.
        if (connected) ServiceLocator.find(IRPCService::class.java)!!.initService()
    }

    @Test
    fun theLoginPageAsksForThePrivacyConsentAndAgreeingOpensTheConnection() {
        val login = launch()
        assertTrue(login is LoginActivity)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(PrivacyDialog.isShowing())
        // Before consent the connection status is still `UNKNOWN`.
        assertEquals(ConnectStatus.UNKNOWN, service.getConnectStatus())

        dialogView(login as LoginActivity, "PrivacyDialog")!!.requireViewById<View>(R.id.tv_privacy_agree).performClick()
        assertTrue(PrivacyDialog.isAgreed())
        assertNull(dialogView(login, "PrivacyDialog"))
        // Agreeing both closes the dialog and brings the connection to `CONNECTED`, with no other
        // step in between.
        assertEquals(ConnectStatus.CONNECTED, service.getConnectStatus())
    }

    @Test
    fun decliningThePrivacyDialogKeepsTheUserOnTheLoginPage() {
        val login = launch() as LoginActivity
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        dialogView(login, "PrivacyDialog")!!.requireViewById<View>(R.id.tv_privacy_disagree).performClick()

        assertNull(dialogView(login, "PrivacyDialog"))
        // Declining closes the dialog but does not finish the activity or record consent, and the
        // connection stays `UNKNOWN`.
        assertFalse(login.isFinishing || PrivacyDialog.isAgreed())
        assertEquals(ConnectStatus.UNKNOWN, service.getConnectStatus())
    }

    @Test
    fun theRightSmsCodeReachesTheMainScreenAsThatUser() {
        val main = logIn("13800000001", "2468")
        assertTrue(main is MainActivity && !main.isFinishing)
        assertEquals(10001L, AccountManager.getUid())
        assertEquals("小雨", AccountManager.getAccount().nickName)
        // The RPC service's uid must match the account's uid 10001, so the login updates both.
        assertEquals(10001L, (ServiceLocator.find(com.irpcservice.IRPCService::class.java) as LocalRPCService).uid)
    }

    @Test
    fun aWrongOrEmptyCodeOrAnUnknownPhoneShowsItsSnackbar() {
        val login = logIn("13800000001", "1111") as LoginActivity
        assertEquals("验证码错误", snackbar(login))
        // Empties the code field after the wrong-code attempt, so the next click checks for a
        // missing code.
        login.requireViewById<TextView>(R.id.et_code).text = ""
        login.requireViewById<View>(R.id.tv_login).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("请输入验证码", snackbar(login))
        // The code field is still empty here, yet the test expects the unknown-account snackbar
        // for a phone with no account.
        login.requireViewById<TextView>(R.id.et_phone).text = "13900000000"
        login.requireViewById<View>(R.id.tv_login).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("该账号不存在", snackbar(login))
        assertFalse(AccountManager.isLogin())
    }

    @Test
    fun thePasswordLoginReachesTheMainScreenAsThatUser() {
        // Uses the overload that opens the password page and fills the password field instead of
        // the code field.
        val main = logIn(loginPage(), R.id.tv_password_login, R.id.et_password, "13800000002", "jie1996")
        assertTrue(main is MainActivity)
        assertEquals(10002L, AccountManager.getUid())
    }

    @Test
    fun aWrongPasswordShowsItsSnackbar() {
        val login = logIn(loginPage(), R.id.tv_password_login, R.id.et_password, "13800000002", "jie1997")
        assertEquals("密码错误", snackbar(login as LoginActivity))
        assertFalse(AccountManager.isLogin())
    }

    @Test
    fun theOneKeyLoginWithTheSimsNumberReachesTheMainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        agreedBefore()
        // Set after consent and before launch, so the one-key login already has a SIM number when
        // the app starts.
        QuickLogin.simPhone = "13800000002"
        // The carrier's page answers at once; the login runs when the login page is back.
        launch()
        // No tap is needed: with consent given and a SIM number set, launching alone ends on the
        // main screen.
        assertTrue(started() is MainActivity)
        assertEquals(10002L, AccountManager.getUid())
    }

    @Test
    fun afterTheConsentOneTapOnOneKeyReachesTheMainScreenAsTheSimsAccount() {
        // Set before the page opens, so the one-key button can show the number once the looper
        // runs.
        QuickLogin.simPhone = "13800000002"
        val login = loginPage()
        ShadowLooper.idleMainLooper()
        val oneKey = login.requireViewById<TextView>(R.id.tv_one_key)
        // The button shows the SIM number 13800000002 masked as 138****0002, the first three and
        // last four digits with the middle four hidden.
        assertTrue(oneKey.isShown && oneKey.text.contains("138****0002"))
        oneKey.performClick()
        assertTrue(started() is MainActivity)
        assertEquals(10002L, AccountManager.getUid())
    }

    @Test
    fun aLoginThatTheServerDoesNotAnswerTimesOutAfter30Seconds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        QuickLogin.simPhone = "13800000002"
        // The connection is not open (no network yet): the one-key login gets no answer.
        agreedBefore(connected = false)
        val login = launch() as LoginActivity
        // After 29 seconds with no answer the snackbar is still hidden.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS)
        assertEquals("", snackbar(login))
        // One more second makes 30, and the timeout snackbar and the failure toast both appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("udb timeout", snackbar(login))
        assertEquals("登录失败，请重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theWeChatLoginWithTheWeChatAppsAccountReachesTheMainScreen() {
        // With this WeChat account the server logs the user in as uid 10001.
        ThirdPartyLogin.accounts[ThirdPartyProduct.WECHAT] = "wx-xiaoyu"
        val login = loginPage()
        // Ticks the privacy checkbox before the third-party icon is tapped.
        login.requireViewById<View>(R.id.iv_privacy_check).performClick()
        login.requireViewById<View>(R.id.iv_wechat).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(started() is MainActivity)
        assertEquals(10001L, AccountManager.getUid())
    }

    @Test
    fun aThirdPartyLoginThatFailsShowsItsToast() {
        val login = loginPage()
        login.requireViewById<View>(R.id.iv_privacy_check).performClick()
        login.requireViewById<View>(R.id.iv_wechat).performClick()
        ShadowLooper.idleMainLooper()
        // No WeChat account was set, so the expected toast is the one for a missing WeChat app.
        assertEquals("登录失败，请确认已安装微信", ShadowToast.getTextOfLatestToast())
        // A QQ account that no user has bound: the server's failure maps to the same code.
        ThirdPartyLogin.accounts[ThirdPartyProduct.QQ] = "qq-nobody"
        login.requireViewById<View>(R.id.iv_qq).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("登录失败，请重试", ShadowToast.getTextOfLatestToast())
        // The QQ failure shows the same text twice, as a toast and as a snackbar.
        assertEquals("登录失败，请重试", snackbar(login))
        assertFalse(AccountManager.isLogin())
    }

    @Test
    fun aWeChatLoginThatFailsStartsNoOneKeyLogin() {
        QuickLogin.simPhone = "13800000002"
        val login = loginPage()
        login.requireViewById<View>(R.id.iv_privacy_check).performClick()
        login.requireViewById<View>(R.id.iv_wechat).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("登录失败，请确认已安装微信", ShadowToast.getTextOfLatestToast())
        // `started()` is null, so a failed WeChat login starts no other activity even though a SIM
        // number is available.
        assertNull(started())
        assertFalse(AccountManager.isLogin())
    }

    @Test
    fun aBannedAccountGetsTheBanDialog() {
        val login = logIn("13800000003", "8080") as LoginActivity
        // A banned account gets a `CommonDialog` on the login page instead of reaching the main
        // screen.
        val dialog = dialogView(login, "CommonDialog")!!
        assertEquals("你的账号因违规已被封禁", dialog.requireViewById<TextView>(R.id.tv_content).text)
        assertFalse(AccountManager.isLogin())
    }

    @Test
    fun eachKickOutLandsOnTheLoginPageWithItsNotice() {
        // A second RPC client, so one kick can log uid 10001 in from another connection.
        val elsewhere = LocalRPCService()
        // Each pair is an action that removes the current login and the notice the login page must
        // then show in its `CommonDialog`.
        val kicks = listOf(
            { elsewhere.connect(); elsewhere.login(10001) } to "你的账号已在其他设备登录，如非本人操作，请及时修改密码",
            { AuthServer.resetPassword("13800000001", "rain2024") } to "你的密码已重置，请重新登录",
            { AuthServer.ban(10001) } to "你的账号因违规已被封禁",
            { AuthServer.cancelAccount(10001) } to "账号 10001 已注销，无法继续使用",
        )
        // The default login; the kicks below all target uid 10001, and the login at the end of
        // each round uses that user's phone.
        var main = logIn()
        try {
            for ((kick, notice) in kicks) {
                assertTrue(main is MainActivity)
                kick()
                // Every kick logs the account out before the login page is checked.
                assertFalse(AccountManager.isLogin())
                val page = started() as LoginActivity
                assertEquals(notice, dialogView(page, "CommonDialog")!!.requireViewById<TextView>(R.id.tv_content).text)
                // Clears the ban and cancel flags so the re-login that ends this round can
                // succeed.
                Server.state.user(10001)!!.apply { remove("banned"); remove("cancelled") }
                // Logs the other client out, so the next round's login is not pushed out by the
                // earlier one.
                elsewhere.logout()
                // Logs back in by phone code, which still works after the password reset, and the
                // result becomes `main` for the next round's check.
                main = logIn(page, R.id.tv_phone_login, R.id.et_code, "13800000001", "2468")
            }
        } finally {
            // Runs even if an assertion fails, so uid 10001 is not left banned or cancelled in
            // `Server.state`.
            Server.state.user(10001)!!.apply { remove("banned"); remove("cancelled") }
        }
    }

    @Test
    fun loggingOutClearsTheAccountAndReturnsToLogin() {
        val main = logIn()
        ServiceLocator.find(ILoginService::class.java)!!.logout(main)
        assertFalse(AccountManager.isLogin())
        // Logging out keeps 10001 as the last account, while the RPC service's uid drops to 0.
        assertEquals(10001L, AccountManager.getLastAccount().uid)
        assertEquals(0L, (ServiceLocator.find(com.irpcservice.IRPCService::class.java) as LocalRPCService).uid)
        assertTrue(started() is LoginActivity)
    }

    @Test
    fun updateUserFinishesALoginFromKnownDataAndABadUidOrNickFails() {
        logIn("13800000002", "1357")
        // Holds 0 for each success and the result code for each failure, in call order.
        val codes = ArrayList<Int>()
        val listener = object : IAuthListener {
            override fun onLoginCancel() = Unit
            override fun onLoginSuccess(account: app.account.Account) { codes.add(0) }
            override fun onLoginFailed(result: AuthFailResult) { codes.add(result.resultCode) }
            override fun onLoginInterceptor(account: app.account.Account) = Unit
        }
        // A uid of 0 fails with 900005.
        Auth.updateUser(0, 880001, "小雨", "", false, listener)
        // An empty nickname fails with the same code, 900005.
        Auth.updateUser(10001, 880001, "", "", false, listener)
        // Valid data succeeds, switches the logged-in uid to 10001 and passes `true` through to
        // `isNewUser`.
        Auth.updateUser(10001, 880001, "小雨", "https://img.example/a/10001.jpg", true, listener)
        assertEquals(listOf(900005, 900005, 0), codes)
        assertEquals(10001L, AccountManager.getUid())
        assertTrue(AccountManager.getAccount().isNewUser)
        // The current uid only updates the kept profile.
        Auth.updateUser(10001, 880001, "小雨酱", "", false, listener)
        // Still three entries, so this update does not call the listener at all.
        assertEquals(3, codes.size)
        assertEquals("小雨酱", AccountManager.getAccount().nickName)
    }

    @Test
    fun backOnTheLoginPageGoesHomeAndBackOnAPageReturnsToTheFirst() {
        val login = loginPage()
        // Opens the phone-login page inside the same activity's `container`.
        login.requireViewById<View>(R.id.tv_phone_login).performClick()
        ShadowLooper.idleMainLooper()
        login.onBackPressed()
        ShadowLooper.idleMainLooper()
        // The first back press returns to the main login fragment and keeps the activity open.
        assertTrue(login.supportFragmentManager.findFragmentById(R.id.container) is com.dorvarex.girgir.login.fragment.LoginMainPageFragment)

        login.onBackPressed()
        // The second back press, now on the first page, starts the home screen instead of closing
        // back into another app screen.
        val home = shadowOf(login.application).nextStartedActivity
        assertTrue(home.action == Intent.ACTION_MAIN && home.hasCategory(Intent.CATEGORY_HOME))
    }
}
