// Stand-in for the NetEase YiDun anti-fraud token SDK (not available): init with the app's product
// id, then each token() is a new token made from the product id, the device id and the time.
package com.netease.yidun

import android.content.Context
import tv.athena.util.ufed4
import java.util.Base64
import java.util.UUID

object YiDunToken {
    private var productId = ""
    private var deviceId = ""

    fun init(context: Context, productId: String) {
        this.productId = productId
        deviceId = ufed4.ﴯ(context).ﴦ()
    }

    fun token(): String = Base64.getEncoder().encodeToString(
        "$productId|$deviceId|${System.currentTimeMillis()}|${UUID.randomUUID()}".toByteArray())
}
