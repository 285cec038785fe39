/*
 * Defines the recharge UI: an account-balance LiveData, a refresh call and several ways to open a
 * top-up. By default every opener ends in showRecharge. showPayDialog calls it directly, and
 * quickCharge and openChargePage go through showPay. An implementation that overrides only
 * showRecharge therefore serves all of them.
 */
package com.dorvarex.girgir.revenue.api.charge

import android.app.Activity
import androidx.lifecycle.LiveData
import wallet.UserAccountInfo

/**
 * 充值界面服务
 */
interface IPayUIService {

    /** 初始化 */
    fun init()

    /** 当前用户的账户余额，refreshAccount 和服务端推送后更新 */
    val userAccountLiveData: LiveData<UserAccountInfo?>

    /** 向服务端查询余额 */
    fun refreshAccount()

    /** 打开充值面板 */
    fun showRecharge(activity: Activity?)

    /** 充值弹窗，为 [toUid] 的页面从 [paySource] 打开 */
    fun showPayDialog(activity: Activity?, toUid: Long? = null, paySource: IPaySource = IPaySource.SYSTEM_OR_SCHEME) = showRecharge(activity)

    /** 从 [from]打开充值面板；关闭时 [onDismiss] */
    fun showPay(context: android.content.Context, callback: com.lorranex.turnover.pay.base.IPayCallback<String>? = null,
                onDismiss: (() -> Unit)? = null, extend: Map<String, String>? = null, from: IPaySource) {
        // A Context that is not an Activity arrives as null.
        showRecharge(context as? Activity)
    }

    /** 充值页，从通话里 [source] 打开，[bizExt] 为页面参数（如倒计时） */
    fun openChargePage(activity: Activity?, callback: com.lorranex.turnover.pay.base.IPayCallback<String>?,
                       bizExt: Map<String, String>? = null, source: IPaySource) {
        // A null activity opens nothing.
        activity?.let { showPay(it, callback, extend = bizExt, from = source) }
    }

    /** 快捷充值（蒙面通话余额提示里） */
    fun quickCharge(context: android.content.Context, callback: com.lorranex.turnover.pay.base.IPayCallback<String>?) =
        showPay(context, callback, from = IPaySource.VIDEOMASKTIP)
}
