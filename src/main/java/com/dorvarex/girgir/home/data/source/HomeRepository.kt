/*
 * Wraps the home pages' RPCs. Each method fills an RpcRequest with a server, a function and a
 * proto request, and GirGirRpcService parses the typed response for an IDataCallback. A server
 * failure passes on its code and description, with an empty string for a null description. A
 * thrown error becomes code -1 with the exception message. One shared instance is made lazily.
 */
package com.dorvarex.girgir.home.data.source

import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.nano.GirgirLiveplay
import com.google.protobuf.nano.MessageNano
import com.girgir.proto.nano.GirgirUser

/** The home pages' server requests. */
class HomeRepository private constructor() {

    /** The recommended users of [page] (from 1) matching [params] (gender, filterType). */
    fun getRecommendUsers(
        page: Int,
        params: Map<String, String>,
        callback: IDataCallback<List<GirgirUser.RecommendUserInfo>>,
        refresh: Boolean
    ) {
        // Page and params go to the server unchanged, so the caller decides the numbering and the
        // filter keys.
        val request = RpcRequest().apply {
            setServerName("girgirUser")
            setFunctionName("getRecommendUsers")
            setReqParam(GirgirUser.GetRecommendUsersReq().also {
                it.page = page
                it.params = params
            })
        }
        // Only the users array reaches the caller, copied into a List; the rest of the response is
        // dropped.
        GirGirRpcService.request<GirgirUser.GetRecommendUsersResp>(request, GirgirUser.GetRecommendUsersResp::class.java,
            { callback.onDataLoaded(it.users.toList()) }, { code, desc -> callback.onDataNotAvailable(code, desc ?: "") },
            { callback.onDataNotAvailable(-1, it.message ?: "") })
    }

    /** The rooms of [page] (from 1), with the banners on the first page. */
    fun getRoomListV2(page: Int, callback: IDataCallback<GirgirLiveplay.GetRoomListV2Resp>) {
        val request = RpcRequest().apply {
            setServerName("girgirLiveplay")
            setFunctionName("getRoomListV2")
            setReqParam(GirgirLiveplay.GetRoomListV2Req().also { it.page = page })
        }
        // Unlike the user list, the whole response goes to the caller, banners included.
        GirGirRpcService.request<GirgirLiveplay.GetRoomListV2Resp>(request, GirgirLiveplay.GetRoomListV2Resp::class.java,
            callback::onDataLoaded, { code, desc -> callback.onDataNotAvailable(code, desc ?: "") },
            { callback.onDataNotAvailable(-1, it.message ?: "") })
    }

    /** The date rooms from [offset] on. */
    fun getDateRoomList(offset: Int, callback: IDataCallback<GirgirLiveplay.GetDateRoomListResp>) =
        request("getDateRoomList", GirgirLiveplay.GetRoomListByTypeReq().also { it.offset = offset }, callback)

    /** The party rooms from [offset] on. */
    fun getPartyRoomList(offset: Int, callback: IDataCallback<GirgirLiveplay.GetPartyRoomListResp>) =
        request("getPartyRoomList", GirgirLiveplay.GetRoomListByTypeReq().also { it.offset = offset }, callback)

    /**
     * reified T lets T::class.java name the response class to parse, so each caller supplies only
     * the function name and the request. Every call through here goes to girgirLiveplay.
     */
    private inline fun <reified T : MessageNano> request(function: String, req: MessageNano, callback: IDataCallback<T>) {
        val request = RpcRequest().apply {
            setServerName("girgirLiveplay")
            setFunctionName(function)
            setReqParam(req)
        }
        GirGirRpcService.request<T>(request, T::class.java, callback::onDataLoaded,
            { code, desc -> callback.onDataNotAvailable(code, desc ?: "") }, { callback.onDataNotAvailable(-1, it.message ?: "") })
    }

    companion object {
        /**
         * lazy is synchronized by default, so concurrent first reads still get the same instance.
         */
        @JvmStatic
        val instance by lazy { HomeRepository() }
    }
}
