package account

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import app.account.Account
import com.dorvarex.girgir.framework.util.DrawableUtil

/**
 * The account store: the current account, the account of the last login and the one before the
 * last logout, kept in the SharedPreferences file "account" so that a login outlives a restart.
 */
object AccountManager {
    private const val CURRENT = "current"
    private const val LOGIN = "login"
    private const val LAST = "last"

    private val prefs: SharedPreferences?
        get() = DrawableUtil.appContext?.getSharedPreferences("account", Context.MODE_PRIVATE)

    private fun read(key: String) = Account.fromJson(prefs?.getString(key, null))

    private fun write(key: String, account: Account) {
        prefs?.edit()?.putString(key, account.toJson())?.apply()
    }

    @JvmStatic fun getAccount(): Account = read(CURRENT)
    @JvmStatic fun setAccount(account: Account) = write(CURRENT, account)
    @JvmStatic fun getLoginAccount(): Account = read(LOGIN)
    @JvmStatic fun setLoginAccount(account: Account) = write(LOGIN, account)
    @JvmStatic fun getLastAccount(): Account = read(LAST)
    @JvmStatic fun setLastAccount(account: Account) = write(LAST, account)

    @JvmStatic fun getUid(): Long = getAccount().uid
    @JvmStatic fun getMyUid(): Long = getUid()
    @JvmStatic fun myUid(): Long = getUid()
    @JvmStatic fun uid(): Long = getUid()
    @JvmStatic fun currentUid(): Long = getUid()
    @JvmStatic fun getCurrentUid(): Long = getUid()

    @get:JvmName("uidValue")
    val uid: Long get() = getUid()

    @JvmStatic fun isLogin(): Boolean = getAccount().isLogin

    /** The features of a signed-in user are enabled while one is logged in. */
    @JvmStatic fun isEnabled(): Boolean = isLogin()

    /** Updates the cached profile of [uid] when it is the current account. */
    @JvmStatic
    fun updateUser(uid: Long, userNo: Long, nickName: String, headerUrl: String) {
        val account = getAccount()
        if (account.uid != uid) return
        val builder = Account.AccountBuilder(account).setUserNo(userNo).setNickName(nickName)
        if (headerUrl.isNotEmpty()) builder.setHeaderUri(Uri.parse(headerUrl))
        setAccount(builder.build())
    }
}
