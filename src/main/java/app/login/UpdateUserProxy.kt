/*
 * Finishes a login from user fields the caller already knows, without binding a service or arming
 * a timeout. When the given uid differs from AccountManager's current uid and interception is on,
 * it either fails the login or builds a success account from the current one; otherwise it only
 * refreshes the cached user data.
 */
package app.login

import android.net.Uri

import com.dorvarex.girgir.framework.auth.AuthFailResult
import com.dorvarex.girgir.framework.auth.IAuthListener

import app.account.Account
import app.account.AccountManager

import tv.athena.util.FP

/**
 * 根据已知的用户信息更新用户或直接回调登陆结果的代理
 */
internal class UpdateUserProxy(private var uid: Long, private var userNo: Long,
                               private var nickName: String, private var headerUrl: String,
                               private var isNewUser: Boolean, listener: IAuthListener?,
                               needInterceptor: Boolean) :
        LoginProxy(listener, needInterceptor) {
    override fun getTag() = "UpdateUserProxy"

    override fun getLoginWay() = 9

    /**
     * Always returns false, so checkAndStartTimeout never arms a timeout for this proxy; the
     * listener hears only the success or failure below, if either is reached.
     */
    override fun updateUser(): Boolean {
        logInfo("updateUser uid: $uid, nickName: $nickName," +
                " headerUrl: $headerUrl, isNewUser: $isNewUser, mNeedInterceptor:${getNeedInterceptor()}, AuthModel.uid:${AccountManager.getUid()}")
        //非当前uid
        if (uid != AccountManager.getUid() && getNeedInterceptor()) {
            //补充完用户信息回调登陆成功
            if (uid == 0L || FP.滑(nickName)) {
                // A zero uid, or a nickName for which FP.滑 returns true, ends the login with code
                // 900005.
                onLoginFailed(AuthFailResult(AuthFailResult.FailType.AUTH_ARCH, 900005,
                        "user is error.uid:$uid, nickName:$nickName, current userId:${AccountManager.getAccount().uid}",
                        ""))
            } else {
                // Starts from the current account so fields not passed in are kept, then
                // overwrites uid, user number, nickname, the auto-login flag and the new-user
                // flag.
                val builder = Account.AccountBuilder(AccountManager.getAccount())
                builder.setUid(uid)
                builder.setUserNo(userNo)
                builder.setAutoLogin(true)
                builder.setNickName(nickName)
                // An empty headerUrl leaves the copied header URI unchanged.
                if (headerUrl.isNotEmpty()) {
                    val uri = Uri.parse(headerUrl)
                    builder.setHeaderUri(uri)
                }
                builder.setNewUser(isNewUser)
                onLoginSuccess(builder.build())
            }
        } else {
            // This branch makes no listener callback; the cache is updated only when
            // FP.滑(nickName) is false, and otherwise nothing happens.
            if (!FP.滑(nickName)) {
                //更新缓存的用户信息
                AccountManager.updateUser(uid, userNo ,nickName, headerUrl)
            }
        }
        return false
    }
}
