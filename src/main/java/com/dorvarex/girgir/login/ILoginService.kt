package com.dorvarex.girgir.login

import android.app.Activity
import android.content.Context
import app.account.Account
import tv.athena.thirdparty.api.ThirdPartyProduct

/** The login page, kick-outs and logout. */
interface ILoginService {

    /** Why a login ended; the login page shows the matching notice. */
    enum class KickOutType(val value: Int) { None(0), MultiLogin(1), AccountCancel(2), Prohibition(3), ResetPassword(4) }

    /** Opens the login page unless it is open. */
    fun login(context: Context?)

    fun setLoginActExistStatus(exist: Boolean)

    /** The kick-out waiting for the login page to show it, cleared. */
    fun consumeKickOutEvent()

    /** [observer] gets true when the user is kicked out, false once the kick-out is consumed. */
    fun observeKickOutLiveData(owner: androidx.lifecycle.LifecycleOwner, observer: (Boolean?) -> Unit)

    fun showKickOutDialog(activity: Activity, title: String, content: String, btnText: String)

    /** A login that needs the user's data confirmed: finishes it with the data the server holds. */
    fun toConfirmInfoActivity(activity: Activity, userInfo: Account, phone: String?, loginType: Int)

    /** The login way of a third party: 7 WeChat, 8 QQ, else 0. */
    fun getLoginType(product: ThirdPartyProduct?): Int

    /** Runs the risk check of [scene] for [uid]; [toastOnFail] tells the user when it fails. */
    fun doRiskCheckHf(uid: Long, scene: String, toastOnFail: Boolean)

    /** Logs out: the account is cleared and the login page opens. */
    fun logout(context: Context?)
}
