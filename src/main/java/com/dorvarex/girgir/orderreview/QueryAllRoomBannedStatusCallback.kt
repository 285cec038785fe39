package com.dorvarex.girgir.orderreview

import com.girgir.proto.nano.GirgirRcs
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.service.request.GirGirRpcService
import log.Logger
import rpc.ServiceResponse
import tv.athena.service.api.ServiceFailResult

/**
 * Bridges the RPC result to IDataCallback; with callback left null, outcomes are only logged.
 */
class QueryAllRoomBannedStatusCallback : GirGirRpcService.CallBack<GirgirRcs.QueryUserBannedStatusJoinAllRoomTypeResp> {

    @JvmField
    var callback : IDataCallback<GirgirRcs.QueryUserBannedStatusJoinAllRoomTypeResp>? = null

    override fun onMessageFail(errorCode: ServiceFailResult, e: Exception?) {
        Logger.error(OrderRepository.TAG, "queryAllRoomBannedStatus fail, error = $errorCode, ex:$e")
        // e?.message.toString() yields the text "null" when e or its message is null.
        callback?.onDataNotAvailable(errorCode.`ﶻ`(), e?.message.toString())
    }

    override fun onMessageSuccess(response: ServiceResponse<GirgirRcs.QueryUserBannedStatusJoinAllRoomTypeResp>) {
        Logger.info(OrderRepository.TAG, "queryAllRoomBannedStatus success, response = ${response.message}")
        // Code 0 means success; any other code goes to onDataNotAvailable with the server's
        // message.
        if (response.message.code == 0) {
            callback?.onDataLoaded(response.message)
        } else {
            callback?.onDataNotAvailable(response.message.code, response.message.message)
        }
    }

    override fun get(): GirgirRcs.QueryUserBannedStatusJoinAllRoomTypeResp {
        return GirgirRcs.QueryUserBannedStatusJoinAllRoomTypeResp()
    }

}
