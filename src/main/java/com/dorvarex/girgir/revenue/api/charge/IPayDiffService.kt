/*
 * Declares the member-subscription entry point and the charge sources it accepts; ROOM_CHARGE is
 * currently the only source.
 */
package com.dorvarex.girgir.revenue.api.charge

import android.app.Activity
import com.dorvarex.girgir.commonresource.callback.IDataCallback

/** 开通会员：[source] 充值来源，[from] 和 [indexName] 是入口，[count] 开通的月数；callback 得到是否开通 */
interface IPayDiffService {
    fun subscribeMember(activity: Activity, source: ChargeSource, from: String, callback: IDataCallback<Boolean>?, count: Int, indexName: String)
}

/** 充值来源 */
enum class ChargeSource {
    ROOM_CHARGE
}
