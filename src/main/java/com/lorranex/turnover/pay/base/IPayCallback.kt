package com.lorranex.turnover.pay.base

import com.lorranex.turnover.pay.base.bean.PayCallBackBean
import com.lorranex.turnover.pay.base.bean.PurchaseStatus

/** A top-up's progress: started, its status, and the paid result or the failure. */
interface IPayCallback<T> {
    fun onPayStart()
    fun onPayStatus(status: PurchaseStatus, payCallBackBean: PayCallBackBean?)
    fun onSuccess(result: T?, payCallBackBean: PayCallBackBean?)
    fun onFail(code: Int, failReason: String?, payCallBackBean: PayCallBackBean?)
}
