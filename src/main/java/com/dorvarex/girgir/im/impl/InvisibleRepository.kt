/*
 * Asks the server which uids are invisible, records the answer in InvisibleManager, and suspends
 * until the RPC answers.
 */
package com.dorvarex.girgir.im.impl

import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.nano.GirgirUser
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** 在线状态隐身的查询（girgirUser.queryInvisibleStatus） */
object InvisibleRepository {
    /**
     * Resumes true only after the cache has been updated. Either failure callback resumes false
     * and leaves the cache as it was.
     */
    suspend fun queryInvisibleStatus(uids: List<Long>): Boolean = suspendCoroutine { continuation ->
        val pack = RpcRequest()
        pack.serverName = "girgirUser"
        pack.functionName = "queryInvisibleStatus"
        pack.reqParam = GirgirUser.QueryInvisibleStatusReq().apply { this.uids = uids.toLongArray() }
        GirGirRpcService.request<GirgirUser.QueryInvisibleStatusResp>(pack, GirgirUser.QueryInvisibleStatusResp::class.java, {
            InvisibleManager.update(uids, it.invisibleUids)
            continuation.resume(true)
        }, { _, _ -> continuation.resume(false) }, { continuation.resume(false) })
    }
}
