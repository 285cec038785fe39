/*
 * Buys a chat card through one spfImdock call, wrapped as a suspend function that answers whether
 * the purchase went through.
 */
package com.dorvarex.girgir.im.data

import com.dorvarex.girgir.im.data.entity.NoChatCardToastBean
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.yy.spf.proto.nano.SpfImdock
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** 聊天卡：没有卡时买一张（spfImdock.buyChatCard，经支付渠道付款） */
object ChatCardRepository {
    /** 在页面 [from] 买 [bean] 提示的卡，返回是否买到 */
    suspend fun buyCard(from: String, bean: NoChatCardToastBean): Boolean = suspendCoroutine { continuation ->
        val pack = RpcRequest()
        pack.serverName = "spfImdock"
        pack.functionName = "buyChatCard"
        pack.reqParam = SpfImdock.BuyChatCardReq().apply { productId = bean.productId; this.from = from }
        // Only the success callback gives true. Both the failure callback (code and message) and
        // the error callback give false, so the caller cannot tell a refusal from a network error.
        GirGirRpcService.request<SpfImdock.BuyChatCardResp>(pack, SpfImdock.BuyChatCardResp::class.java,
            { continuation.resume(true) }, { _, _ -> continuation.resume(false) }, { continuation.resume(false) })
    }
}
