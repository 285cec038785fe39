/*
 * Keeps each user's free message count in memory from spfImdock answers, and announces each answer
 * through Sly.滑 with the uid and count.
 */
package com.dorvarex.girgir.im.data

import com.dorvarex.girgir.im.data.event.IMQueryFreeMsgNumEvent
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.yy.spf.proto.nano.SpfImdock
import tv.athena.core.sly.Sly

/** 能免费发给各用户的消息条数（spfImdock.queryUserFreeMsgNum）；查到后发 [IMQueryFreeMsgNumEvent] */
class FreeMessageRepository {
    private val freeMsgNum = HashMap<Long, Int>()

    /** 是否已查过；得到免费奖励后置 false 重查 */
    var isInit = false

    /**
     * A uid that was never queried counts as 0, so it has no free messages until an answer
     * arrives.
     */
    fun hasFreeMsgToUser(uid: Long) = (freeMsgNum[uid] ?: 0) > 0

    fun queryUserFreeMsgNum(uid: Long) {
        val pack = RpcRequest()
        pack.serverName = "spfImdock"
        pack.functionName = "queryUserFreeMsgNum"
        pack.reqParam = SpfImdock.QueryUserFreeMsgNumReq().apply { targetUid = uid }
        // isInit turns true only on success. Failures and errors are dropped silently, leaving the
        // old count and flag in place.
        GirGirRpcService.request<SpfImdock.QueryUserFreeMsgNumResp>(pack, SpfImdock.QueryUserFreeMsgNumResp::class.java, {
            isInit = true
            freeMsgNum[uid] = it.num
            Sly.滑(IMQueryFreeMsgNumEvent(uid, it.num))
        }, { _, _ -> }, {})
    }
}
