/*
 * Implements the recharge UI on the Turnover SDK. init subscribes to SDK pushes and refreshes the
 * balance on a currency charge, or on a currency-or-props update with propId 0. refreshAccount
 * fetches the account list and posts it to userAccountLiveData. showRecharge lists the server's
 * charge options, and the picked amount goes to charge. charge only toasts the outcome; the
 * balance then updates through the push path.
 */
package com.dorvarex.girgir.revenue.charge

import account.AccountManager
import android.app.Activity
import android.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.revenue.R
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.lorranex.turnover.Turnover
import com.lorranex.turnover.protocol.service.ProtocolPbListener
import log.Logger
import turnover.yrpc.message.ChargeCurrencyConfigRequest
import turnover.yrpc.message.ChargeCurrencyRequest
import turnover.yrpc.message.UserAccountRequest
import turnoverproto.CurrencyChargeMessage
import turnoverproto.CurrencyOrPropsUpdateMessage
import wallet.UserAccountInfo

/** 充值与余额：余额来自营收服务，充值单由服务端交给支付渠道，推送到达后刷新余额 */
class PayUIService : IPayUIService {

    override val userAccountLiveData = MutableLiveData<UserAccountInfo?>()

    override fun init() {
        // With a null sender, no listener is added and the balance refreshes only through explicit
        // refreshAccount calls.
        Turnover.sender?.addMessageListener(object : ProtocolPbListener {
            override fun onCurrencyCharge(message: CurrencyChargeMessage) = refreshAccount()

            override fun onCurrencyOrPropsUpdate(message: CurrencyOrPropsUpdateMessage) {
                // Only an update with propId 0 triggers a refresh; updates with any other propId
                // leave the balance alone.
                if (message.propId == 0) refreshAccount()
            }
        })
    }

    override fun refreshAccount() {
        // postValue can be called from any thread. Observers receive the latest posted value on
        // the main thread, and rapid posts may collapse into one.
        Turnover.service.getUserAccount(UserAccountRequest().apply { uid = AccountManager.uid() }, { result ->
            userAccountLiveData.postValue(UserAccountInfo(result.data.accounts.map { UserAccountInfo.Account(it.currencyType, it.amount) }, result.data.expand))
        }, { error, _ -> Logger.e(TAG, "getUserAccount fail ${error.code} ${error.desc}") }, null)
    }

    /** 充值面板：列出服务端给的档位，点选后下单 */
    override fun showRecharge(activity: Activity?) {
        activity ?: return
        // Each request gets a fresh trace id, and the options are fetched for the current uid.
        Turnover.service.getChargeCurrencyConfig(Turnover.trace.generateTraceId(), ChargeCurrencyConfigRequest().apply { uid = AccountManager.uid() }, { result ->
            val amounts = result.data.options.map { it.amount }
            // The options arrive asynchronously, so the activity may already be finishing. No
            // dialog is shown then.
            if (activity.isFinishing) return@getChargeCurrencyConfig
            // The tapped index maps straight back into amounts, so the order of the server's
            // options decides which amount is charged.
            AlertDialog.Builder(activity)
                .setTitle(R.string.revenue_recharge)
                .setItems(amounts.map { activity.getString(R.string.revenue_recharge_amount, it) }.toTypedArray()) { _, which -> charge(amounts[which]) }
                .show()
        }, { error, _ -> ToastUtil.showToast(error.desc) }, null)
    }

    /** 下单充值 [amount] 钻石；未支付时不加钻石 */
    fun charge(amount: Long) {
        // Currency type is fixed at 76 here, and extra is sent as an empty JSON object.
        val request = ChargeCurrencyRequest().apply { uid = AccountManager.uid(); currencyType = 76; this.amount = amount; extra = "{}" }
        // Status 1 shows the success toast; any other status shows the unpaid toast. Transport or
        // server errors toast their description.
        Turnover.service.chargeCurrency(Turnover.trace.generateTraceId(), Turnover.CLIENT_VERSION, request, { result ->
            ToastUtil.showToast(if (result.data.status == 1) R.string.revenue_charge_ok else R.string.revenue_charge_unpaid)
        }, { error, _ -> ToastUtil.showToast(error.desc) }, null)
    }

    companion object {
        private const val TAG = "PayUIService"
    }
}
