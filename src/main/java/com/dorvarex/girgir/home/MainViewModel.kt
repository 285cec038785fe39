/*
 * Home screen view model that reacts to login, pay-up and chat broadcast events delivered by the
 * Sly message bus, and serves data to the screen. A pay-up event starts a room lookup chain: the
 * first date room is tried, an empty or failed result falls back to the first party room, and
 * handlerResp enters whichever sid was found through the media center. It also turns the
 * recommended-users callback into a suspend call and runs an RPC query whose outcome is posted to
 * a LiveData that screens observe. Bus subscription starts in init and ends in onCleared.
 */
package com.dorvarex.girgir.home

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.duowan.voice.videochat.api.IMediaCenter
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.home.data.source.HomeRepository
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.revenue.api.pay.PayUpEvent
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import locator.ServiceLocator
import logging.Logger
import login.LoginSuccessEvent
import rpc.RpcResponse
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.service.api.ServiceFailResult
import tv.athena.util.NetworkUtils
import tv.athena.util.RuntimeContext
import broadcast.ChatEvent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MainViewModel : ViewModel() {

    companion object {
        private const val TAG = "MainViewModel"
    }

    /**
     * 老用户登录通知
     */
    val oldFriendLoginLiveData = SafeLiveData<GirgirNotice.OldFriendLoginNoticeResp>()

    init {
        Sly.subscribe(this)
    }

    override fun onCleared() {
        super.onCleared()
        Sly.unsubscribe(this)
    }

    /**
     * Clears the follow service's cache on every successful login; if no IFollowService is
     * registered the safe call makes this a no-op.
     */
    @MessageBinding
    fun onLoginSuccessEvent(event: LoginSuccessEvent) {
        //  登录成功 ，清除本地关注缓存信息
        ServiceLocator.instance.getService(IFollowService::class.java)?.clearCache()
    }


    @MessageBinding
    fun onUserGenderChangeUnicast(event: ChatEvent) {
        // ChatEvent carries many kinds of broadcast; only this service/method pair is parsed, and
        // every other ChatEvent is ignored.
        if (event.serviceName == "girgirUser" && event.methodName == "userGenderChangeUnicast") {
            // A payload that fails to parse is logged and dropped instead of being thrown back
            // into the bus dispatch.
            try {
                val info = GirgirUser.UserGenderChangeUnicast.parseFrom(event.payload)
                Logger.info(TAG, "userGenderChangeUnicast :$info")
            } catch (e: Exception) {
                Logger.error(TAG, "parse userGenderChangeUnicast fail", e)
            }
        }
    }

    /**
     * 监听 PayUpEvent，进入约会房或派对房
     */
    @MessageBinding
    fun parsePayUpGradeEvent(event: PayUpEvent) {
        Logger.info(TAG, "parsePayUpGradeEvent()")

        // With no network the user gets a toast and no room request is sent.
        if (!NetworkUtils.isNetworkAvailable(RuntimeContext.getAppContext())) {
            ToastUtil.showToast(R.string.network_error)
            return
        }

        var dateSid = 0L
        // Only the first date room is used; an empty list or a failure goes on to
        // fetchPartyRoomList, so each event ends in one handlerResp call.
        HomeRepository.instance.getDateRoomList(0, object : IDataCallback<GirgirLiveplay.GetDateRoomListResp> {
            override fun onDataLoaded(result: GirgirLiveplay.GetDateRoomListResp) {
                if (result.roomInfoList?.isNotEmpty() == true) {
                    dateSid = result.roomInfoList[0].sid
                    // Passing 0 as partySid selects the date branch, e.g. sid 123 enters room 123;
                    // a listed room whose sid is 0 enters nothing and does not fall back to party
                    // rooms.
                    handlerResp(dateSid, 0)
                } else {
                    fetchPartyRoomList()
                }
            }

            override fun onDataNotAvailable(code: Int, desc: String) {
                fetchPartyRoomList()
            }

        })
    }

    /**
     * Date sid takes priority over party sid; when both are 0 no branch matches and nothing
     * happens. Both branches make the same enterRoom call except for the sid.
     */
    private fun handlerResp(dateSid: Long, partySid: Long) {
        Logger.info(TAG, "handlerResp(),dateSid = $dateSid,partySid = $partySid")
        when {
            dateSid != 0L -> {
                (ServiceLocator.instance.getService(IMediaCenter::class.java))?.enterRoom(
                    RuntimeContext.getAppContext(),
                    "1",
                    dateSid,
                    isAutoJoin = true
                )
            }

            partySid != 0L -> {
                (ServiceLocator.instance.getService(IMediaCenter::class.java))?.enterRoom(
                    RuntimeContext.getAppContext(),
                    "1",
                    partySid,
                    isAutoJoin = true
                )
            }
        }
    }

    /**
     * 获取推荐用户，失败时返回空列表
     */
    suspend fun fetchRecommendUsers(): List<GirgirUser.RecommendUserInfo> {
        // Wraps the callback API in a coroutine: the loaded list is returned as is, and any
        // failure resumes with an empty list instead of an exception.
        return suspendCoroutine { continuation ->
            HomeRepository.instance.getRecommendUsers(1, HashMap<String, String>(1).also {
                it["gender"] = "0"
            }, object : IDataCallback<List<GirgirUser.RecommendUserInfo>> {
                override fun onDataLoaded(result: List<GirgirUser.RecommendUserInfo>) {
                    continuation.resume(result)
                }

                override fun onDataNotAvailable(code: Int, desc: String) {
                    continuation.resume(emptyList())
                }

            }, true)
        }
    }

    /**
     * 查询老用户登录通知
     */
    fun fetchOldFriendLoginNotice() {
        // The request carries no fields; the target is chosen by the function and server names set
        // below.
        val req = GirgirNotice.OldFriendLoginNoticeReq()

        val rpcService = GirGirRpcService.instance
        val rpc = RpcRequest()
        rpc.setFunctionName("queryOldUserLoginNotice")
        rpc.setServerName("girgirNotice")
        rpc.setReqParam(req)
        Logger.info(TAG, "mFunctionName: ${rpc.getFunctionName()} mServerName: ${rpc.getServerName()} mReqParam: ${rpc.getReqParam()}")
        rpcService.request(rpc, object : GirGirRpcService.CallBack<GirgirNotice.OldFriendLoginNoticeResp> {
            // Transport failure posts null, so observers must treat null as "no notice".
            override fun onMessageFail(errorCode: ServiceFailResult, rspStr: Exception?) {
                Logger.info(TAG, "fetchOldFriendList errorCode = $errorCode")
                oldFriendLoginLiveData.postValue(null)
            }

            override fun onMessageSuccess(response: RpcResponse<GirgirNotice.OldFriendLoginNoticeResp>) {
                val resp = response.data.apply {
                    Logger.info(TAG, "fetchOldFriendList success, errorCode: $code, message: $message size: ${oldFriendList?.size}")
                }
                // Only code 0 is passed on; any other server code posts null just like a transport
                // failure.
                if (resp.code == 0) {
                    oldFriendLoginLiveData.postValue(resp)
                } else {
                    oldFriendLoginLiveData.postValue(null)
                }

            }

            // Gives the RPC service a fresh empty response instance of the expected type.
            override fun get(): GirgirNotice.OldFriendLoginNoticeResp {
                return GirgirNotice.OldFriendLoginNoticeResp()
            }

        })
    }

    /**
     * Observers receive the response from a code-0 query, or null after a failed or non-zero-code
     * one.
     */
    fun observeOldFriendLogin(lifecycleOwner: LifecycleOwner, observer: Observer<GirgirNotice.OldFriendLoginNoticeResp>) {
        oldFriendLoginLiveData.observe(lifecycleOwner, observer)
    }


    /**
     * Party-room fallback for parsePayUpGradeEvent; it always ends in handlerResp with dateSid 0,
     * e.g. a list starting with sid 55 gives handlerResp(0, 55).
     */
    private fun fetchPartyRoomList() {
        var partySid = 0L
        HomeRepository.instance.getPartyRoomList(0, object : IDataCallback<GirgirLiveplay.GetPartyRoomListResp> {
            override fun onDataLoaded(result: GirgirLiveplay.GetPartyRoomListResp) {
                if (result.roomInfoList?.isNotEmpty() == true) {
                    partySid = result.roomInfoList[0].sid
                }
                handlerResp(0, partySid)
            }

            override fun onDataNotAvailable(code: Int, desc: String) {
                // partySid is still 0 on this path, so handlerResp enters no room.
                handlerResp(0, partySid)
            }
        })
    }

}
