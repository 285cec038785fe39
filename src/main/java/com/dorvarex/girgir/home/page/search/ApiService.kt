package com.dorvarex.girgir.home.page.search

import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirSearch
import com.google.protobuf.nano.MessageNano

/** The search page's server requests; each is sent when its answer is observed. */
class ApiService private constructor() {

    /** A request whose answer, mapped by observe's first argument, goes to its callback. */
    class Call<T>(private val send: (IDataCallback<T>) -> Unit) {
        fun <R> observe(map: (T) -> R, callback: IDataCallback<R>) = send(object : IDataCallback<T> {
            override fun onDataLoaded(data: T) = callback.onDataLoaded(map(data))

            override fun onDataNotAvailable(error: Int, msg: String?) = callback.onDataNotAvailable(error, msg ?: "")
        })
    }

    /** The users whose nick holds [keyword], page [page] (from 0). */
    fun searchUser(keyword: String, page: Int) = call("girgirSearch", "searchUsers",
        GirgirSearch.SearchUsersReq().also { it.keyword = keyword; it.page = page }) { resp: GirgirSearch.SearchUsersResp -> resp }

    /** The rooms the search page recommends. */
    fun searchRecomendRoom() = call("girgirLiveplay", "getRecommendRoomForSearch", GirgirLiveplay.GetRecommendRoomForSearchReq()) {
        resp: GirgirLiveplay.GetRecommendRoomForSearchResp -> resp.rooms.toList()
    }

    private inline fun <reified T : MessageNano, R> call(server: String, function: String, req: MessageNano, crossinline pick: (T) -> R) =
        Call<R> { callback ->
            val request = RpcRequest().apply { setServerName(server); setFunctionName(function); setReqParam(req) }
            GirGirRpcService.request<T>(request, T::class.java, { callback.onDataLoaded(pick(it)) },
                { code, desc -> callback.onDataNotAvailable(code, desc ?: "") }, { callback.onDataNotAvailable(-1, it.message ?: "") })
        }

    companion object {
        @JvmStatic
        val instance by lazy { ApiService() }
    }
}
