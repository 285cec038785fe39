/*
 * Caches user data in memory and wraps the account's user, notice, vip and revenue RPCs behind one
 * object. Most methods follow one pattern: build a request message, put it in an RpcRequest with a
 * function name and server name, send it through GirGirRpcService.request, and then turn
 * onSuccess, onFail and onError into an IDataCallback call, a plain lambda call or a coroutine
 * resume. The shared state is held in a few places: userInfoCache keyed by uid,
 * currentUserInfoLiveData for the logged-in account, the bind-info map and LiveData, the scene
 * switch list, the privilege map and a lazily built StateFlow for real-name auth. The
 * @MessageBinding methods react to phone binding, unbinding, login and user-update events by
 * fetching fresh data into that state.
 */
package com.dorvarex.girgir.repository

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.girgir.proto.nano.FindYouUserPromote
import com.girgir.proto.nano.GirgirRevenue
import com.girgir.proto.nano.GirgirUser
import com.girgir.proto.nano.GirgirVip
import com.girgir.proto.svc.revenue.nano.Revenue
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.event.SaveCurrentUserEvent
import com.dorvarex.girgir.framework.location.LocationService
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.login.been.BindPhoneSuccessEvent
import com.dorvarex.girgir.login.been.LoginBindPhoneSuccessEvent
import com.dorvarex.girgir.login.been.UnBindThirdPartSuccessEvent
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.dorvarex.girgir.service.request.ServiceRequest
import com.dorvarex.girgir.service.request.ServiceResult
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.ufc32
import kotlinx.coroutines.ufede
import log.Logger
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.livesdk.LiveSdk
import privilege.PrivilegeInfo
import task.TaskScheduler
import cache.CacheManager
import message.ChatEvent
import account.AccountManager
import login.LoginSuccessEvent

object UserRepository {

    private val TAG = "UserRepository"

    var cachedUid: Long = 0L
    /**
     * Filled only by saveUserInfoToCache, keyed by uid. getUserInfo2 reads it, and the vip and
     * identification updaters change the current user's entry in place. It is cleared once it
     * holds more than 200 entries.
     */
    val userInfoCache = mutableMapOf<Long, GirgirUser.UserInfo>()
    /**
     * Holds the logged-in account's info. saveUserInfoToCache sets it only when the uid matches
     * AccountManager.getUid(). updateCurrentUserVipInfo and updateIdentificationStatus also set
     * it.
     */
    var currentUserInfoLiveData = SafeLiveData<GirgirUser.UserInfo>()
        private set
    /**
     * Latest bind list for observers. It is written on success by refreshUserBindInfos and by
     * isPhoneBoundSuspend, both of which also write userBindInfoMap with the same list.
     */
    private val userBindInfosLiveData = SafeLiveData<List<GirgirUser.UserBindInfo>>()
    /**
     * Bind lists keyed by uid. isPhoneBound reads this map, not the LiveData, so a list stored
     * under a different uid is not seen after the account changes.
     */
    private val userBindInfoMap = mutableMapOf<Long, List<GirgirUser.UserBindInfo>>()
    var randomAvatarInfo: GirgirUser.RandomAvatarInfo? = null
        private set

    //vip和称号信息
    private var privilegeInfoMap: MutableMap<Long, PrivilegeInfo> = mutableMapOf()

    //云控数据
    var sceneSwitchConfigs: List<GirgirUser.SceneSwitchConfig> = ArrayList()

    /**
     * The MutableStateFlow is created on first access through getSaAuthInfoState. It stays null
     * until a getSaAuthInfo response is stored.
     */
    private val realNameFlowLazy = lazy {
        MutableStateFlow<GirgirUser.GetSaAuthInfoResp?>(null)
    }
    /**
     * A read-only view of the same flow. It must stay declared after realNameFlowLazy, because
     * object properties initialize top to bottom, and this initializer reads realNameFlowLazy
     * through getSaAuthInfoState.
     */
    val saAuthInfoFlow: StateFlow<GirgirUser.GetSaAuthInfoResp?> = getSaAuthInfoState()


    var notifyEnabled = false
        private set
    /**
     * Replaced by each successful queryGiftToastForNewUser call, including with null when the
     * response has no toastInfo.
     */
    var toastInfo: FindYouUserPromote.ToastInfo? = null

    /**
     * 登录成功的时间
     */
    private var lastLoginSuccessTime: Long = 0L

    var updating = false

    fun registerEventBus() {
        Sly.滑.卵(UserRepository)
    }

    /**
     * 通过手机号绑定成功的消息
     */
    @MessageBinding
    fun onBindPhoneSuccessEvent(event: BindPhoneSuccessEvent) {
        Logger.d(TAG, "onBindPhoneSuccessEvent,event:$event")
        // The server's bind state has changed, so the whole list is fetched again instead of being
        // patched locally. The same holds for the other bind and unbind handlers below.
        refreshUserBindInfos()
    }

    /**
     * 登录时手机号绑定成功的消息
     */
    @MessageBinding
    fun onLoginBindPhoneSuccessEvent(event: LoginBindPhoneSuccessEvent) {
        Logger.d(TAG, "onLoginBindPhoneSuccessEvent,event:$event")
        refreshUserBindInfos()
    }

    /**
     * 登录成功监听
     */
    @MessageBinding
    fun onLoginSuccessEvent(event: LoginSuccessEvent) {
        Logger.d(TAG, "onLoginSuccessEvent")
        refreshUserBindInfos()
        // No callback is given, so the auth answer for the new uid only lands in the real-name
        // StateFlow.
        fetchUserRealNameVerifyStatus(AccountManager.getUid(), null)
    }

    /**
     * 解除第三方绑定成功
     */
    @MessageBinding
    fun onUnBindThirdPartSuccessEvent(event: UnBindThirdPartSuccessEvent) {
        Logger.d(TAG, "onUnBindThirdPartSuccessEvent,event:$event")
        refreshUserBindInfos()
    }

    private val scope: CoroutineScope by lazy {
        CoroutineScope(ufede.ﶻ())
    }

    /**
     * 更新用户信息
     */
    @MessageBinding(scheduler = 1)
    fun onUpdateUserInfoEvent(event: ChatEvent) {
        // Only a ChatEvent with this exact type and channel pair triggers a refetch. Every other
        // event is ignored.
        if (event.type == "updateUserInfoUnicast" && event.channel == "girgirUser") {
            TaskScheduler.launch({
                Logger.d(TAG, "onUpdateUserInfoEvent $event")
                // callbackMode 2 makes getUserInfo2 skip its cache read, so onDataLoaded fires
                // once with the server copy, which is then stored. Because this is the current
                // uid, ALL_INFO is requested.
                getUserInfo2(AccountManager.getUid(), object : IDataCallback<GirgirUser.UserInfo?> {
                    override fun onDataLoaded(data: GirgirUser.UserInfo?) = saveUserInfoToCache(data)
                    override fun onDataNotAvailable(error: Int, msg: String?) = Unit
                }, callbackMode = 2)
            })
        }
    }



    /**
     * 更新用户信息
     * @param callback 数据回调
     * @param userInfoMap 更新用户信息item
     */
    fun updateUserInfo(
        userInfo: GirgirUser.UserInfo, callback: IDataCallback<GirgirUser.UserInfo?>?,
        userInfoMap: HashMap<String, String>, updatePhotoWall: Boolean = false,
        updateInterests: Boolean = false, updateVoiceCard: Boolean = false, updatePersonalities: Boolean = false
    ): Unit {
        val req = GirgirUser.UpdateUserInfoByPropsReq()
        // Each of the four flagged fields is handled the same way. A non-empty value goes in its
        // typed request field, while an empty one is sent as an empty string under its key in
        // props. For example, updatePhotoWall=true with an empty photoWall adds "photoWall" -> ""
        // to props. Unflagged fields are left out of the request.
        if (updatePhotoWall) {
            if (userInfo.photoWall.isEmpty()) {
                userInfoMap["photoWall"] = ""
            } else {
                req.photoWall = userInfo.photoWall
            }
        }

        if (updateInterests) {
            if (userInfo.interests.isEmpty()) {
                userInfoMap["interests"] = ""
            } else {
                req.interests = userInfo.interests
            }
        }
        if (updatePersonalities) {
            if (userInfo.personalities.isEmpty()) {
                userInfoMap["personalities"] = ""
            } else {
                req.personalities = userInfo.personalities
            }
        }
        if (updateVoiceCard) {
            if (userInfo.voiceCard.isEmpty()) {
                userInfoMap["voiceCard"] = ""
            } else {
                req.voiceCard = userInfo.voiceCard
            }
        }

        // Props are attached after the flag checks so that the empty-string entries added above
        // travel with the request. The map is the caller's own map and is changed in place.
        req.props = userInfoMap

        val pack = RpcRequest()
        pack.functionName = "updateUserInfoByProps"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.UpdateUserInfoByPropsResp?>() {
            override fun onSuccess(result: GirgirUser.UpdateUserInfoByPropsResp?) {
                // The returned user goes only to the callback. This method does not write it to
                // userInfoCache or currentUserInfoLiveData.
                val data: GirgirUser.UserInfo? = result?.user
                callback?.onDataLoaded(data)
            }

            override fun onFail(code: Int, error: String?) {
                callback?.onDataNotAvailable(code, error)
            }

            override fun onError(error: Exception?) {
                callback?.onDataLoadFailed(error)
            }

        })
    }

    //获取uid
    fun getLastLoginUid(): Long {
        // Returns 0 both when the config store is missing and when the key was never written.
        // clearLastLoginUid also writes 0.
        return CacheManager.getConfig()?.getLong("LAST_LOGIN_SUCCESS_UID", 0L) ?: 0L
    }
    //获取gender
    fun getLastLoginGender(): Int {
        return CacheManager.getConfig()?.getInt("LAST_LOGIN_SUCCESS_GENDER", 0) ?: 0
    }

    /**
     * 三方手机号对外接口
     * @return 手机号是否绑定
     */
    fun isPhoneBound(): Boolean {
        val uid = AccountManager.getUid()
        val bindInfoList = userBindInfoMap[uid]
        if (bindInfoList != null) {
            for (bindInfo in bindInfoList) {
                // Only the entry with platform 0 decides the answer: status 1 gives true, and any
                // other status gives false.
                if (bindInfo.platform == 0) {
                    return bindInfo.status == 1
                }
            }
        }
        // Reached when no list is cached for the uid or the list has no platform-0 entry. It
        // answers false now and starts a refresh, so a later call may answer true.
        refreshUserBindInfos()
        return false
    }

    /**
     * 三方手机号对外接口
     * @return 手机号是否绑定
     */
    suspend fun isPhoneBoundSuspend() :Boolean  {
        // Uses the same cache check as isPhoneBound. On a miss it waits for the server list
        // instead of returning false at once, stores the list like refreshUserBindInfos, and
        // resumes with the platform-0 status. Failure and error resume false.
        return suspendCoroutine { cont ->
            val uid = AccountManager.getUid()
            val bindInfoList = userBindInfoMap[uid]
            if (bindInfoList != null) {
                for (bindInfo in bindInfoList) {
                    if (bindInfo.platform == 0) {
                        cont.resume(bindInfo.status == 1 )
                        Logger.d(TAG, "isPhoneBindedBySuspend ${bindInfo.status == 1 }")
                        // Leaving here prevents the RPC below from being sent and the continuation
                        // from being resumed a second time, which would throw.
                        return@suspendCoroutine
                    }
                }
            }
            val req = GirgirUser.GetUserBindInfosReq()
            val pack = RpcRequest()
            pack.functionName = "getUserBindInfos"
            pack.serverName = "girgirUser"
            pack.reqParam = req
            Logger.d(TAG, "mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

            GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.GetUserBindInfosResp?>() {
                override fun onSuccess(result: GirgirUser.GetUserBindInfosResp?) {
                    val data = result?.data?.toList()
                    if (data != null) {
                        userBindInfosLiveData.value = data
                        userBindInfoMap[AccountManager.getUid()] = data
                    }
                    // A null data array or a list with no platform-0 entry gives null == 1, so the
                    // result is false.
                    cont.resume(data?.firstOrNull { it.platform == 0 }?.status == 1)
                }

                override fun onFail(code: Int, error: String?) {
                    cont.resume(false)
                }

                override fun onError(error: Exception?) {
                    cont.resume(false)
                }
            })
        }
    }


    /**
     * 刷新绑定信息
     */
    fun refreshUserBindInfos() {
        // Only a successful response with non-null data changes anything. The list is stored under
        // the uid read when the response arrives, not when the request was sent.
        val req = GirgirUser.GetUserBindInfosReq()

        val pack = RpcRequest()
        pack.functionName = "getUserBindInfos"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        // No failure overrides are given, so on failure both the map and the LiveData keep their
        // previous list.
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.GetUserBindInfosResp?>() {
            override fun onSuccess(result: GirgirUser.GetUserBindInfosResp?) {
                if (result?.data != null) {
                    // The array is copied once into a list, and that same list instance is put in
                    // both the LiveData and the map.
                    val untouchData = result.data.toList()
                    val currentUid = AccountManager.getUid()
                    userBindInfosLiveData.value = (untouchData)
                    userBindInfoMap[currentUid] = (untouchData)
                }

            }

        })
    }

    /**
     * 订阅绑定信息，并刷新
     * @param owner 数据订阅方所在页面
     * @param observer 数据观察者
     */
    fun observeUserBindInfos(owner: LifecycleOwner, observer: Observer<List<GirgirUser.UserBindInfo>>) {
        // The observer is registered before the fetch so that the refreshed list set in
        // refreshUserBindInfos reaches it.
        userBindInfosLiveData.observe(owner, observer)
        refreshUserBindInfos()
    }

    /**
     * 查询单个数据
     * @param uid 用户uid
     * @param callBack 回调
     * @param dataType 数据类型
     * @return uid对应的数据
     */
    fun getUserInfo2(
        uid: Long,
        callBack: IDataCallback<GirgirUser.UserInfo?>?,
        dataType: IUserService.DataType? = IUserService.DataType.BASE_VIP_INFO,
        callbackMode: Int = 1
    ): GirgirUser.UserInfo? {
        // Set after a cache hit below, it tells the later network callback to skip onDataLoaded.
        // This avoids a second success delivery when the cached copy was already returned.
        var returnValueByCache = false
        // Always sends a one-uid request. With callbackMode 1 and a cache hit, the caller gets the
        // cached item at once and the network item is dropped; it is not cached here either. On a
        // cache miss the method returns null and onDataLoaded comes later with the server item.
        // Failure and error are forwarded in both cases.
        getUserInfos(
            longArrayOf(uid),
            object : IDataCallback<List<GirgirUser.UserInfo>?> {
                override fun onDataLoaded(data: List<GirgirUser.UserInfo>?) {
                    // A null or empty list produces no callback at all, neither success nor
                    // failure.
                    if (data != null && data.isNotEmpty()) {
                        val item = data[0]
                        if (!returnValueByCache) {
                            Logger.d(TAG, "getUserInfo() uid:" + uid + ", avatar:" + item.avatarUrl)
                            callBack?.onDataLoaded(item)
                        }
                    }
                }

                override fun onDataLoadFailed(error: Exception?) {
                    callBack?.onDataLoadFailed(error)
                }

                override fun onDataNotAvailable(error: Int, msg: String?) {
                    callBack?.onDataNotAvailable(error, msg)
                }
            }, if (uid == AccountManager.getUid()) IUserService.DataType.ALL_INFO else dataType
                ?: IUserService.DataType.BASE_VIP_INFO
        )
        // 仅回调模式 2 不读取缓存
        if (callbackMode == 2) {
            // Mode 2 returns null even when the uid is cached, which leaves the network answer as
            // the only onDataLoaded.
            return null
        }
        val userInfo = userInfoCache[uid]
        if (userInfo != null) {
            Logger.d(TAG, "getUserInfo() uid:" + uid + ", avatar:" + userInfo.avatarUrl)
            callBack?.onDataLoaded(userInfo)
            returnValueByCache = true
            return userInfo
        }
        return null
    }

    fun getUserInfos(
        uids: LongArray, callBack: IDataCallback<List<GirgirUser.UserInfo>?>?,
        dataType: IUserService.DataType = IUserService.DataType.BASE_VIP_INFO
    ) {
        // All uids go in one request. The success list is passed on without caching, and it is
        // null when the response or its data is null.
        val req = GirgirUser.GetUserInfosReq()
        req.uids = uids
        req.userDataType = dataType.value

        val pack = RpcRequest()
        pack.functionName = "getUserInfos"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.GetUserInfosResp?>() {
            override fun onSuccess(result: GirgirUser.GetUserInfosResp?) {
                val data = result?.data?.toList()
                callBack?.onDataLoaded(data)
            }

            override fun onFail(code: Int, error: String?) {
                callBack?.onDataNotAvailable(code, error)
            }

            override fun onError(error: Exception?) {
                callBack?.onDataLoadFailed(error)
            }

        })
    }

    /**
     * 订阅当前用户数据
     * @param owner 数据订阅方所在页面
     * @param observer 数据观察者
     */
    fun observeCurrentUserInfo(owner: LifecycleOwner, observer: Observer<GirgirUser.UserInfo?>) {
        // Unlike observeUserBindInfos, this triggers no fetch. Values arrive only when something
        // else sets the LiveData.
        currentUserInfoLiveData.observe(owner, observer)
    }

    /**
     * 缓存该用户的信息到本地内存与StaticMap中
     */
    fun saveUserInfoToCache(info: GirgirUser.UserInfo?) {
        // Null input is logged and dropped; neither the cache nor the LiveData is touched.
        if (info == null) {
            Logger.e(TAG, "saveUserInfoToCache error, userinfo == null")
            return
        }
        if (info.uid == AccountManager.getUid()) {
            val oldData = currentUserInfoLiveData.getValue()
            Logger.d(TAG, "saveCurrentUserInfoToCache,uid =" + info.uid)
            // Keeps the previous oldAvatarUrl when the new info has none. For example, an old
            // value "a.jpg" with a new empty value is stored as "a.jpg".
            if (oldData != null && (info.oldAvatarUrl == null || info.oldAvatarUrl.isEmpty())) {
                info.oldAvatarUrl = oldData.oldAvatarUrl
            }
            currentUserInfoLiveData.setValue(info)

            Sly.滑.滑(SaveCurrentUserEvent())
        }
        // The check runs before the insert below, so the map can hold 201 entries before being
        // cleared.
        if (userInfoCache.size > 200) {
            userInfoCache.clear()
            val userInfo = currentUserInfoLiveData.getValue()
            // Right after clear the map is empty, so put returns null. This branch therefore
            // always asks getUserInfo2 to fetch the current account, with the current user already
            // put back.
            if (userInfo == null || userInfoCache.put(userInfo.uid, userInfo) == null) {
                getUserInfo2(AccountManager.getUid(), null)
            }
        }
        // The incoming info is stored last, so it is kept even when the map was just cleared.
        userInfoCache[info.uid] = info
    }

    private fun sendLoginSuccessReq(req: GirgirUser.LoginSuccessReq, callback: IDataCallback<GirgirUser.UserInfo?>?) {
        // Drops any call within 1000 ms of the last sent one, with no callback at all. For
        // example, a send at t=5000 is followed by a call at t=5600 that is dropped, and a call at
        // t=6100 is sent. The timestamp moves only when a request is actually sent.
        val now = System.currentTimeMillis()
        if (now - lastLoginSuccessTime < 1000) {
            Logger.d(TAG, "loginSuccess invokeLoginSuccessTime" + lastLoginSuccessTime)
            return
        } else {
            lastLoginSuccessTime = System.currentTimeMillis()
        }

        val pack = RpcRequest()
        pack.functionName = "loginSuccess"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.LoginSuccessResp?>() {
            override fun onSuccess(result: GirgirUser.LoginSuccessResp?) {
                val data = result?.user
                // The user is cached and the LiveData updated before the callback runs, so callers
                // already see the new current user.
                saveUserInfoToCache(data)
                callback?.onDataLoaded(data)
            }

            override fun onFail(code: Int, error: String?) {
                callback?.onDataNotAvailable(code, error)
            }

            override fun onError(error: Exception?) {
                callback?.onDataLoadFailed(error)
            }
        })
    }

    fun loginSuccess2(uno: Long, callback: IDataCallback<GirgirUser.UserInfo?>?, platform: Int) {
        val req = GirgirUser.LoginSuccessReq()
        req.uno = uno

        // The country from LocationService comes first. The address country code below is used
        // only when that value is empty.
        req.country = LocationService.instance?.getCountry()
        req.platform = platform
        val instance = LocationService.instance
        if (instance != null) {
            val address = instance.getAddress()
            if (address != null) {
                if (req.country.isEmpty()) {
                    req.country = address.countryCode
                }
                req.province = address.province
                req.city = address.city
                // Location is sent as "latitude,longitude", for example "31.2,121.5".
                req.location = address.latitude.toString() + "," + address.longitude
            }
        }
        sendLoginSuccessReq(req, callback)
    }

    /**
     * 注册成功时，调用本接口
     * 老用户登录成功，调用本接口
     * @param userInfo              服务器userInfo
     * @param isRegister            是否是注册
     * @param platform              登录平台
     * @param invitationCode        邀请码，注册时候才有
     */
    fun loginSuccessWithUserInfo(
        userInfo: GirgirUser.UserInfo,
        phoneNo: String,
        callback: IDataCallback<GirgirUser.UserInfo?>?,
        isRegister: Boolean,
        platform: Int,
        invitationCode: String
    ) {
        val req = GirgirUser.LoginSuccessReq()
        req.uno = userInfo.uno
        req.platform = platform
        // Registration sends the profile fields and the invitation code. A plain login sends only
        // uno, platform, country and the location fields.
        if (isRegister) {
            req.nickName = userInfo.nickName
            req.avatarUrl = userInfo.avatarUrl
            req.gender = userInfo.gender
            req.birthday = userInfo.birthday
            req.country = userInfo.country
            req.invitationCode = invitationCode
        } else {
            req.country = userInfo.country
        }
        val instance = LocationService.instance
        if (instance != null) {
            val address = instance.getAddress()
            if (address != null) {
                if (req.country.isEmpty()) {
                    req.country = address.countryCode
                }
                req.province = address.province
                req.city = address.city
                req.location = address.latitude.toString() + "," + address.longitude
            }
        }
        Logger.d(TAG, "loginSuccess() isRegister: $isRegister, uno:${userInfo.uno}")
        sendLoginSuccessReq(req, callback)
    }

    /**
     * 批量搭讪
     * @param uids 搭讪对象的uid
     */
    fun oneKeyAccostReq(uids: LongArray, source: Int, callback: IDataCallback<FindYouUserPromote.BatchStrikeUpV1Resp>?) {
        // Goes to a different server than the user calls. The raw response, possibly null, is
        // handed to the callback.
        val req = FindYouUserPromote.BatchStrikeUpV1Req()
        req.uids = uids
        req.source = source

        val pack = RpcRequest()
        pack.functionName = "batchStrikeUpV1"
        pack.serverName = "girgirNotice"
        pack.reqParam = req
        Logger.d(TAG, "oneKeyAccostReq() mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<FindYouUserPromote.BatchStrikeUpV1Resp?>() {

            override fun onSuccess(result: FindYouUserPromote.BatchStrikeUpV1Resp?) {
                callback?.onDataLoaded(result)
            }

            override fun onFail(code: Int, error: String?) {
                callback?.onDataNotAvailable(code, error)
            }

            override fun onError(error: java.lang.Exception?) {
                callback?.onDataLoadFailed(error)
            }
        })
    }

    /**
     * 开关
     */
    suspend fun querySwitchByScene(
        scene: Int
    ): List<GirgirUser.ActionSwitchConfig>? = suspendCoroutine { cont ->

        querySceneSwitch(
            arrayOf(0).contains(scene),
            object: (List<GirgirUser.SceneSwitchConfig>) -> Unit {
                // The scene 0 check passes forceRefresh true only for scene 0, so every other
                // scene may be answered from the cached list.
                override fun invoke(configs: List<GirgirUser.SceneSwitchConfig>) {
                    configs.forEach { config ->
                        if (config.scene == scene) {
                            cont.resume(config.actionSwitchConfigs.toList())
                            // This return leaves invoke, so resume(null) is not reached after a
                            // match. A second resume would throw IllegalStateException.
                            return
                        }
                    }
                    // Reached when no config has this scene, including when the list is empty
                    // after a failed fetch.
                    cont.resume(null)
                }
            }
        )

    }

    /**
     * 一键搭讪列表
     */
    fun queryOneKeyAccostList(callback: IDataCallback<List<FindYouUserPromote.StrikeUpUserV1>?>?) {
        // The request carries no parameters. The success data is copied to a list, or is null when
        // missing.
        val req = FindYouUserPromote.BatchQueryStrikeUpUsersV1Req()

        val pack = RpcRequest()
        pack.functionName = "batchQueryStrikeUpUsersV1"
        pack.serverName = "girgirNotice"
        pack.reqParam = req
        Logger.d(TAG, "oneKeyAccostListReq() mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<FindYouUserPromote.BatchQueryStrikeUpUsersV1Resp?>() {
            override fun onSuccess(result: FindYouUserPromote.BatchQueryStrikeUpUsersV1Resp?) {
                val data = result?.data?.toList()
                callback?.onDataLoaded(data)
            }

            override fun onFail(code: Int, error: String?) {
                callback?.onDataNotAvailable(code, error)
            }

            override fun onError(error: Exception) {
                callback?.onDataLoadFailed(error)
            }

        })

    }

    fun updateCurrentUserVipInfo(newInfo: GirgirVip.VipLevelInfo?) {
        Logger.d(TAG, "updateCurrentUserVipInfo newInfo $newInfo")
        val cacheMap = userInfoCache
        // The cached object is changed in place and the same object is then pushed to the
        // LiveData. When the current uid has no cache entry, nothing is changed and the LiveData
        // is set to null.
        val originalInfo = cacheMap[AccountManager.getUid()]
        Logger.d(TAG, "updateCurrentUserVipInfo cacheMap ${originalInfo?.vipLevelInfo}")
        Logger.d(TAG, "updateCurrentUserVipInfo currentUserInfoLiveData ${currentUserInfoLiveData.getValue()}")
        originalInfo?.vipLevelInfo = newInfo
        cacheMap.get(AccountManager.getUid()).also {
            currentUserInfoLiveData.setValue(it)
        }
    }

    /**
     * 获取对方的名片
     * @param targetUid 目标用户 uid
     */
    fun getTargetBusinessCard(targetUid: Long, callback: (GirgirUser.GetTargetBusinessCardResp?) -> Unit) {
        // The lambda gets null on both failure and error, so the caller cannot tell them apart
        // from a null success.
        val req = GirgirUser.GetTargetBusinessCardReq()
        req.targetUid = targetUid

        val pack = RpcRequest()
        pack.functionName = "getTargetBusinessCard"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.GetTargetBusinessCardResp?>() {
            override fun onSuccess(result: GirgirUser.GetTargetBusinessCardResp?) {
                callback.invoke(result)
            }

            override fun onFail(code: Int, error: String?) {
                callback.invoke(null)
            }

            override fun onError(error: Exception?) {
                callback.invoke(null)
            }

        })
    }

    /**
     * 判断用户是身份证认证是否有效。
     */
    fun isSelfRealNameVerified(): Boolean {
        // 检查 saAuthInfoFlow 中的 value 是否为 null。
        val realNameInfo = getSaAuthInfoState().value
        // No auth answer is stored yet, so a query starts in the background and this call returns
        // false. Later calls read the stored value.
        if (realNameInfo == null) {
            ufc32.ﺻ?.launch(ufede.ﶻ()) {
                querySaAuthStatus(AccountManager.getUid())
            }
        }
        // Only authStatus 1 gives true. A null state or any other status gives false.
        return getSaAuthInfoState().value?.authStatus == 1 // 用户已通过身份证认证则返回 true, 否则为 false.
    }

    /**
     * On success the result, even a null one, replaces the StateFlow value, so saAuthInfoFlow
     * collectors see it. Failure and error leave the previous value in place.
     */
    fun fetchUserRealNameVerifyStatus(uid: Long, callback: IDataCallback<GirgirUser.GetSaAuthInfoResp?>?) {
        val req = GirgirUser.GetSaAuthInfoReq()
        req.uid = uid

        val pack = RpcRequest()
        pack.functionName = "getSaAuthInfo"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.GetSaAuthInfoResp?>() {
            override fun onSuccess(result: GirgirUser.GetSaAuthInfoResp?) {
                getSaAuthInfoState().value = result
                callback?.onDataLoaded(result)
            }

            override fun onFail(code: Int, error: String?) {
                callback?.onDataNotAvailable(code, error)
            }

            override fun onError(error: Exception) {
                callback?.onDataLoadFailed(error)
            }
        })

    }

    /**
     * 获取用户的实名认证信息。
     * 1 = 审核通过
     */
    suspend fun querySaAuthStatus(uid: Long): Boolean {
        // Stores the result in the StateFlow the same way as fetchUserRealNameVerifyStatus. It
        // resumes true only for authStatus 1, and failure or error resume false.
        return suspendCoroutine { cont ->
            val req = GirgirUser.GetSaAuthInfoReq()
            req.uid = uid

            val pack = RpcRequest().apply {
                functionName = "getSaAuthInfo"
                serverName = "girgirUser"
                reqParam = req
            }
            Logger.d(TAG, "mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)
            GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.GetSaAuthInfoResp?>() {
                override fun onSuccess(result: GirgirUser.GetSaAuthInfoResp?) {
                    getSaAuthInfoState().value = result
                    cont.resume(result?.authStatus == 1)
                }

                override fun onFail(code: Int, error: String?) {
                    cont.resume(false)
                }

                override fun onError(error: Exception?) {
                    cont.resume(false)
                }
            })
        }
    }


    /**
     * 获取我的名片
     */
    fun getMyBusinessCard( callback: (GirgirUser.GetMyBusinessCardResp?) -> Unit) {
        // The request carries no parameters. Failure and error both reach the lambda as null.
        val req = GirgirUser.GetMyBusinessCardReq()

        val pack = RpcRequest()
        pack.functionName = "getMyBusinessCard"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.GetMyBusinessCardResp?>() {
            override fun onSuccess(result: GirgirUser.GetMyBusinessCardResp?) {
                callback.invoke(result)
            }

            override fun onFail(code: Int, error: String?) {
                callback.invoke(null)
            }

            override fun onError(error: Exception?) {
                callback.invoke(null)
            }
        })
    }

    /**
     * 获取用户基础信息
     */
    fun getBaseInfos(callback: IDataCallback<GirgirUser.GetBaseInfosResp?>?) {
        // Passes the raw response to the callback without storing anything.
        val req = GirgirUser.GetBaseInfosReq()

        val pack = RpcRequest()
        pack.functionName = "getBaseInfos"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.GetBaseInfosResp?>() {
            override fun onSuccess(result: GirgirUser.GetBaseInfosResp?) {
                callback?.onDataLoaded(result)
            }

            override fun onFail(code: Int, error: String?) {
                callback?.onDataNotAvailable(code, error)
            }

            override fun onError(error: Exception?) {
                callback?.onDataLoadFailed(error)
            }
        })
    }

    /**
     * 保存/更新青少年模式设置
     * @param youthMode 青少年模式状态，详见[com.girgir.proto.nano.GirgirUser.YouthMode]
     */
    fun saveYouthMode(youthMode: GirgirUser.YouthMode, callback: IDataCallback<GirgirUser.SaveYouthModeResp>?) {
        // The chosen youth mode is sent as is. The response is forwarded without updating any
        // cached user data.
        val req = GirgirUser.SaveYouthModeReq()
        req.youthMode = youthMode

        val pack = RpcRequest()
        pack.functionName = "saveYouthMode"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "saveYouthModeReq() mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.SaveYouthModeResp?>() {
            override fun onSuccess(result: GirgirUser.SaveYouthModeResp?) {
                callback?.onDataLoaded(result)
            }

            override fun onFail(code: Int, error: String?) {
                callback?.onDataNotAvailable(code, error)
            }

            override fun onError(error: Exception) {
                callback?.onDataLoadFailed(error)
            }
        })
    }

    fun updatePrivilegeInfo(uid: Long, icon: String?, name: String?) {
        // Uid 0 is ignored, so no entry is ever stored under 0.
        if (uid == 0L) {
            Logger.d(TAG, "updatePrivilegeInfo with 0 uid, ignored.")
            return
        }
        if (privilegeInfoMap.containsKey(uid)) {
            val info = privilegeInfoMap[uid]
            // An existing entry is updated field by field. Name and icon are each rewritten only
            // when the comparison is not judged true, and a null argument is written as an empty
            // string.
            val nameTrue = BooleanUtil.isTrue(name?.equals(info?.name ?: ""))
            if (!nameTrue) {
                info?.name = name ?: ""
            }
            val iconTrue = BooleanUtil.isTrue(icon?.equals(info?.icon ?: ""))
            if (!iconTrue) {
                info?.icon = icon ?: ""
            }
            // containsKey above means the entry is present, and the same object is put back under
            // the uid.
            privilegeInfoMap[uid] = info!!
        } else {
            privilegeInfoMap[uid] = PrivilegeInfo(name ?: "", icon ?: "")
        }
    }

    fun getPrivilegeIcon(uid: Long): String {
        // Returns an empty string when no entry exists for the uid. getPrivilegeName does the
        // same.
        return privilegeInfoMap[uid]?.icon ?: ""
    }

    fun getPrivilegeName(uid: Long): String {
        return privilegeInfoMap[uid]?.name ?: ""
    }
    
    fun clearPrivilegeInfo() {
        privilegeInfoMap.clear()
    }

    /**
     * 保存/更新索引开关状态
     * @param indexShowStatus 索引开关状态
     */
    fun saveIndexShow(indexShowStatus: Int, callback: IDataCallback<GirgirUser.SaveIndexShowResp?>?) {
        // The status value is sent as given, and the response goes to the callback without local
        // state changes.
        val req = GirgirUser.SaveIndexShowReq()
        req.indexShowStatus = indexShowStatus

        val pack = RpcRequest()
        pack.functionName = "saveIndexShow"
        pack.serverName = "girgirUser"
        pack.reqParam = req

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.SaveIndexShowResp?>() {
            override fun onSuccess(result: GirgirUser.SaveIndexShowResp?) {
                callback?.onDataLoaded(result)
            }

            override fun onFail(code: Int, error: String?) {
                callback?.onDataNotAvailable(code, error)
            }

            override fun onError(error: Exception?) {
                callback?.onDataLoadFailed(error)
            }
        })
    }


    /**
     * 获取云控数据
     */
    fun querySceneSwitch(
        forceRefresh: Boolean,
        callback: (List<GirgirUser.SceneSwitchConfig>)-> Unit
    ) {
        // A non-empty cache that is not forced answers at once, on the caller's thread. An empty
        // cache always goes to the network, even without forceRefresh.
        if (sceneSwitchConfigs.isNotEmpty() && !forceRefresh) {
            callback.invoke(sceneSwitchConfigs)
            return
        }
        val req = GirgirUser.QuerySceneSwitchReq()
        val pack = RpcRequest()
        pack.functionName = "querySceneSwitch"
        pack.serverName = "girgirUser"
        pack.reqParam = req

        // On failure, error or a null response the callback gets the configs kept so far.
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.QuerySceneSwitchResp?>() {
            override fun onSuccess(result: GirgirUser.QuerySceneSwitchResp?) {
                result?.let {
                    // The cache is replaced only by a non-null response. A response with an empty
                    // list empties the cache, so the next call fetches again.
                    sceneSwitchConfigs = it.sceneSwitchConfigs.toList()
                }
                callback(sceneSwitchConfigs)
            }

            override fun onFail(code: Int, error: String?) {
                Logger.e(TAG,"querySceneSwitch onFail() called with: code = $code, error = $error")
                callback(sceneSwitchConfigs)
            }

            override fun onError(error: Exception) {
                Logger.e(TAG,"querySceneSwitch onError() called with: error = ${error.message}")
                error.printStackTrace()
                callback(sceneSwitchConfigs)
            }
        })
    }

    /**
     * 开关信息
     * @param scene 业务场景
     */
    fun querySwitchForScene(
        scene: Int,
        callback:(List<GirgirUser.ActionSwitchConfig> ?) -> Unit
    ) {
        // Scene 0 always forces a fresh fetch. Other scenes use the cache when it is not empty.
        querySceneSwitch(forceRefresh = arrayOf(0).contains(scene)) { sceneSwitchConfigs ->
            var hasResult = false
            sceneSwitchConfigs.forEach { sceneSwitch ->
                if (sceneSwitch.scene == scene){
                    hasResult = true
                    callback.invoke(sceneSwitch.actionSwitchConfigs.toList())
                    // return@forEach ends only the current iteration, so the loop goes on and each
                    // entry with this scene calls the callback. hasResult only stops the trailing
                    // null callback.
                    return@forEach
                }
            }
            if (!hasResult) {
                callback.invoke(null)
            }
        }
    }

    /**
     * 用户心跳协议
     * @param sid 子频道id
     * @param inactive 是否处于静默状态
     *
     */
    fun sendUserHeartbeatReq(sid: Long, inactive: Boolean) {
        val req = GirgirUser.UserHeartbeatReq()
        req.sid = sid
        req.inactive = inactive
        // The background state is sampled when the heartbeat is built. An answer is told as status 1,
        // a failure as 2, on LiveSdk.connectStatusFlow.
        req.isBackground = ActivityTracker.instance.isBackground()

        val pack = RpcRequest()
        pack.functionName = "userHeartbeat"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "sendUserHeartbeatReq() mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.UserHeartbeatResp?>() {

            override fun onSuccess(result: GirgirUser.UserHeartbeatResp?) {
                LiveSdk.connectStatusFlow.tryEmit(1)
            }

            override fun onFail(code: Int, error: String?) {
                LiveSdk.connectStatusFlow.tryEmit(2)
            }

            override fun onError(error: Exception) {
                LiveSdk.connectStatusFlow.tryEmit(2)
            }
        })
    }

    /**
     * 查询是否已设置密码
     */
    fun isSetPasswordReq() {
        val req = GirgirUser.IsSetPasswordReq()

        val pack = RpcRequest()
        pack.functionName = "isSetPassword"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "isSetPasswordReq mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.IsSetPasswordResp?>() {
            override fun onSuccess(result: GirgirUser.IsSetPasswordResp?) {
            }

            override fun onFail(code: Int, error: String?) {
            }

            override fun onError(error: Exception?) {
            }
        })
    }

    /**
     * 检查用户是否是会长
     * @param callback 回调
     */
    fun checkUserIsPresident(callback: (Boolean) -> Unit) {
        val req = GirgirRevenue.CheckUserIsPresidentReq()
        val pack = RpcRequest()
        pack.functionName = "checkUserIsPresident"
        pack.serverName = "girgirRevenue"
        pack.reqParam = req
        Logger.d(TAG, "checkUserIsPresident" + "mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirRevenue.CheckUserIsPresidentResp>() {

            override fun onSuccess(result: GirgirRevenue.CheckUserIsPresidentResp?) {
                // A null result, a failure and an error all report false.
                result?.let {
                    callback.invoke(it.isPresident)
                } ?: callback.invoke(false)
            }

            override fun onFail(code: Int, error: String?) {
                callback.invoke(false)
            }

            override fun onError(error: Exception?) {
                callback.invoke(false)
            }
        })
    }

    /**
     * 清除上次登录的Uid
     */
    fun clearLastLoginUid() {
        // After this, getLastLoginUid returns 0, the same as when the key was never written.
        CacheManager.getConfig()?.put("LAST_LOGIN_SUCCESS_UID", 0L)
    }

    /**
     * 更新身份证认证状态
     * @param identificationStatus 认证状态
     */
    fun updateIdentificationStatus(identificationStatus: Int) {
        // Changes the cached current user in place. When that user is not cached, the LiveData is
        // set to null.
        val userInfo = userInfoCache[AccountManager.getUid()]
        if (userInfo != null) {
            userInfo.identificationStatus = identificationStatus
        }
        currentUserInfoLiveData.setValue(userInfo)
    }

    fun clearRandomAvatarInfo() {
        randomAvatarInfo = null
    }

    /**
     * 上传用户微信
     * @param wechat 微信号
     * @param emotionWords 感情的话
     * @param isPayForEdit 是否支付的微信编辑
     *
     */
    fun uploadUserWeChat(
        wechat: String,
        emotionWords:String?,
        isPayForEdit: Boolean?,
        callback: (GirgirUser.UploadUserWeChatResp) -> Unit
    ) {
        val req = GirgirUser.UploadUserWeChatReq()
        req.weChat = wechat
        req.remark = emotionWords
        // A null isPayForEdit is sent as false.
        req.pay = isPayForEdit?:false

        val pack = RpcRequest()
        pack.functionName = "uploadUserWeChat"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.UploadUserWeChatResp>() {
            override fun onSuccess(result: GirgirUser.UploadUserWeChatResp) {
                callback.invoke(result)
            }

            override fun onFail(code: Int, error: String?) {
                // Failure and error hand over a freshly built empty response, so the lambda never
                // gets null. A failure can only be told apart from a success by the response's
                // fields.
                callback.invoke(GirgirUser.UploadUserWeChatResp())
            }

            override fun onError(error: Exception) {
                callback.invoke(GirgirUser.UploadUserWeChatResp())
            }
        })

    }

    /**
     * 删除用户微信
     */
    fun delUserWeChat(callback: (Int) -> Unit) {
        val req = GirgirUser.DelUserWeChatReq()

        val pack = RpcRequest()
        pack.functionName = "delUserWeChat"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.DelUserWeChatResp?>() {
            override fun onSuccess(result: GirgirUser.DelUserWeChatResp?) {
                // The lambda receives 0 on success, the server code on failure and -1 on error.
                // For example, a server failure with code 1003 reports 1003.
                callback.invoke(0)
            }

            override fun onFail(code: Int, error: String?) {
                callback.invoke(code)
            }

            override fun onError(error: Exception?) {
                callback.invoke(-1)
            }
        })
    }

    /**
     * 渠道上报
     */
    fun channelReport() {

        // Sends the report and ignores the outcome; no local state depends on it.
        val req = GirgirUser.ChannelReportReq()

        val pack = RpcRequest()
        pack.functionName = "channelReport"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.ChannelReportResp>() {
            override fun onSuccess(result: GirgirUser.ChannelReportResp?) {
            }

            override fun onFail(code: Int, error: String?) {
            }

            override fun onError(error: Exception) {
            }
        })
    }

    /**
     * 查询会员客户端提示
     */
    suspend fun queryUserVipClientNotice(): ServiceResult<GirgirVip.QueryUserVipClientNoticeResp> {
        // With no logged-in uid, no request is sent and Failure(-1, "") is returned.
        if (AccountManager.getUid() == 0L) {
            Logger.d(TAG, "queryUserVipClientNotice uid=0")
            return ServiceResult.Failure(-1, "")
        }
        val req = GirgirVip.QueryUserVipClientNoticeReq()
        req.uid = AccountManager.getUid()
        val pack = RpcRequest().apply {
            functionName = "queryUserVipClientNotice"
            serverName = "girgirVip"
            reqParam = req
        }
        // The result is suspended for and returned as is; the empty handlers add no side effects.
        val result = ServiceRequest.execute<GirgirVip.QueryUserVipClientNoticeResp>(
            request = pack,
            successHandler = { },
            failureHandler = { _, _ -> },
            errorHandler = { }
        )
        Logger.d(TAG, "queryUserVipClientNotice result = $result")
        return result
    }

    /**
     * 查询客服信息
     */
    suspend fun getCustomerServiceData() : Revenue.QueryCustomerServiceResp? {
        val pack = RpcRequest().apply  {
            functionName = "queryCustomerService"
            serverName = "findYouRevenue"
            reqParam = Revenue.QueryCustomerServiceReq()
        }
        val result = ServiceRequest.execute<Revenue.QueryCustomerServiceResp>(
            request = pack,
            successHandler = { },
            failureHandler = { _, _ -> },
            errorHandler = { }
        )
        // Only logs the outcome. The else branch covers any other ServiceResult kind.
        when (result) {
            is ServiceResult.Success -> {
                Logger.d(TAG, "getCustomerServiceData = ${result.data}.")
            }

            is ServiceResult.Failure -> {
                Logger.d(TAG, "getCustomerServiceData failed = ${result.message} code = ${result.code}.")
            }
            else -> {}
        }
        return result.getData()
    }



    /**
     * 保存用户访问记录
     *
     * @param toUid 被访问的Uid
     */
    fun saveVisitor(toUid: Long) {
        // Visits to one's own profile are not recorded, and no request is sent.
        if (toUid == AccountManager.getUid()) {
            Logger.d(TAG, "ownerUid,not save")
            return
        }
        val req = GirgirUser.SaveVisitorReq()
        req.toUid = toUid

        val pack = RpcRequest()
        pack.functionName = "saveVisitor"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.SaveVisitorResp?>() {
            override fun onSuccess(result: GirgirUser.SaveVisitorResp?) {
            }

            override fun onFail(code: Int, error: String?) {
            }

            override fun onError(error: Exception?) {
            }
        })
    }

    /**
     * 查询新用户礼物提示
     */
    fun queryGiftToastForNewUser() {
        val req = FindYouUserPromote.QueryGiftToastReq()

        val pack = RpcRequest()
        pack.functionName = "queryGiftToastForNewUser"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<FindYouUserPromote.QueryGiftToastResp?>() {
            override fun onSuccess(result: FindYouUserPromote.QueryGiftToastResp?) {
                // Failures keep the previous toastInfo.
                toastInfo = result?.toastInfo
            }

            override fun onFail(code: Int, error: String?) {
            }

            override fun onError(error: Exception?) {
            }
        })
    }

    /**
     * 领取新用户礼物
     */
    fun releaseGiftForNewUser(callback: (Int) -> Unit) {
        val req = FindYouUserPromote.ReleaseGiftReq()

        val pack = RpcRequest()
        pack.functionName = "releaseGiftForNewUser"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        GirGirRpcService.request(pack, object : ServiceRequest.Callback<FindYouUserPromote.ReleaseGiftResp?>() {
            override fun onSuccess(result: FindYouUserPromote.ReleaseGiftResp?) {
                // Uses the same codes as delUserWeChat: 0 on success, the server code on failure
                // and -1 on error.
                callback.invoke(0)
            }

            override fun onFail(code: Int, error: String?) {
                callback.invoke(code)
            }

            override fun onError(error: Exception?) {
                callback.invoke(-1)
            }
        })
    }

    /**
     * 保存三方多媒体信息
     */
    fun save3rdPartyMultiMedia(
        platform: Int,
        thirdPartyMultiMedia: GirgirUser.ThirdPartyMultiMedia,
        callback: IDataCallback<Int?>?
    ) {
        val req = GirgirUser.Save3rdPartyMultiMediaReq()
        req.platform = platform
        req.thirdPartyMultiMedia = thirdPartyMultiMedia

        val pack = RpcRequest()
        pack.functionName = "save3rdPartyMultiMedia"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.Save3rdPartyMultiMediaResp?>() {
            override fun onSuccess(result: GirgirUser.Save3rdPartyMultiMediaResp?) {
                // Only the response status goes to the callback, and it is null when the response
                // is null.
                callback?.onDataLoaded(result?.status)
            }

            override fun onFail(code: Int, error: String?) {
                callback?.onDataNotAvailable(code, error)
            }

            override fun onError(error: Exception) {
                callback?.onDataLoadFailed(error)
            }
        })
    }

    /**
     * 修改用户备注名
     * @param targetUid 目标uid
     * @param remarkName 备注名
     *
     */
    fun modifyUserRemarkName(
        targetUid: Long,
        remarkName: String,
        callback: (Int, String) -> Unit
    ) {

        val req = GirgirUser.ModifyUserRemarkNameReq()
        req.targetUid = targetUid
        req.remarkName = remarkName

        val pack = RpcRequest()
        pack.functionName = "modifyUserRemarkName"
        pack.serverName = "girgirUser"
        pack.reqParam = req
        Logger.d(TAG, "modifyUserRemarkName mFunctionName: " + pack.functionName + " mServerName: " + pack.serverName + " mReqParam: " + pack.reqParam)

        GirGirRpcService.request(pack, object : ServiceRequest.Callback<GirgirUser.ModifyUserRemarkNameResp>() {
            override fun onSuccess(result: GirgirUser.ModifyUserRemarkNameResp?) {
                // Success reports 0 with the server's remark name, or an empty string when none is
                // returned. Failure reports the server code and message, and an error reports -1
                // with the exception message.
                callback.invoke(0, result?.remarkName ?: "")
            }

            override fun onFail(code: Int, error: String?) {
                Logger.e(TAG,"setUserInfoProps error: ${error?:""}")
                callback.invoke(code,error ?: "")
            }

            override fun onError(error: Exception) {
                Logger.e(TAG,"setUserInfoProps error: ${error?.message}")
                callback.invoke(-1, error?.message ?: "")
            }
        })
    }


    /**
     * This is the single accessor for the real-name flow, and the first call creates it. Both
     * saAuthInfoFlow and every writer share this one instance.
     */
    private fun getSaAuthInfoState(): MutableStateFlow<GirgirUser.GetSaAuthInfoResp?> {
        return realNameFlowLazy.value
    }

}
