package com.dorvarex.girgir.home.quick.repo

import auth.KickOutEvent
import auth.LoginSuccessEvent
import auth.LogoutEvent
import com.girgir.proto.liveplay.nano.VideoMatch
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.framework.kt.buildTag
import com.dorvarex.girgir.profile.api.IUserService
import dispatch.BlockDispatcher
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.annotation.ServiceRegister
import tv.athena.core.sly.Sly
import unicast.ChatEvent

@ServiceRegister(serviceInterface = IVQMUserInfo::class)
class VQMUserInfoRepo : IVQMUserInfo {

    private var loginJob: Job? = null

    private var matchingJob: Job? = null

    private val tag: String = buildTag("UserInfoRepo", "VQM")

    private val scope: CoroutineScope by lazy {
        // SupervisorJob keeps one failed child coroutine from cancelling the other launched jobs.
        CoroutineScope(Dispatchers.Main + SupervisorJob())
    }

    private val _userInfoFlow: MutableStateFlow<GirgirUser.UserInfo> by lazy {
        // Falls back to an empty UserInfo when the service or the current user is missing, so the
        // flow always holds a non-null value.
        val userInfo = ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo() ?: GirgirUser.UserInfo()
        MutableStateFlow(userInfo)
    }

    /**
     * Reading _userInfoFlow here forces its lazy block during construction, so the IUserService
     * lookup runs when this repo is created, not on first collection.
     */
    private val userInfo: StateFlow<GirgirUser.UserInfo> = _userInfoFlow

    override fun userInfoFlow(): StateFlow<GirgirUser.UserInfo> {
        return userInfo
    }

    private val matchingState: MutableStateFlow<VideoMatch.QueryIndexStateResp> =
        MutableStateFlow(VideoMatch.QueryIndexStateResp())

    private val matchingStateView: StateFlow<VideoMatch.QueryIndexStateResp> = matchingState

    override fun matchingStateFlow(): StateFlow<VideoMatch.QueryIndexStateResp> {
        return matchingStateView
    }

    /**
     * With no replay or buffer, a timeout emitted while nothing is collecting is dropped.
     */
    private val timeoutSource: MutableSharedFlow<String> = MutableSharedFlow()

    private val timeoutFlow: SharedFlow<String> = timeoutSource

    override fun timeout(): SharedFlow<String> {
        return timeoutFlow
    }

    private val collectJob: AtomicReference<Job> = AtomicReference()

    /**
     * Must stay below collectJob and the other property initializers: they run in declaration
     * order, and collectJob would still be null above them.
     */
    init {
        Sly.滑.卵(this)
        collectJob.getAndSet(scope.launch { })
        BlockDispatcher.dispatch {
            scope.launch { }
            scope.launch { }
            scope.launch { }
        }
    }

    @MessageBinding
    fun onServiceUnicastEvent(event: ChatEvent) {
    }

    //#region service Login/Logout
    @MessageBinding
    fun loginSuccess(event: LoginSuccessEvent) {
    }

    @MessageBinding
    fun logout(event: LogoutEvent) {
    }

    @MessageBinding
    fun onKickOut(event: KickOutEvent) {
    }

    @MessageBinding
    fun registerUnicast(event: ChatEvent) {
    }

    //endregion

    private fun cancel(reason: String) {
    }

    override suspend fun forceMatchingState(type: Int, force: Boolean) {
    }

    /**
     * Returns the cached state without a network call; it starts as an empty response.
     */
    override suspend fun syncMatchingState(): VideoMatch.QueryIndexStateResp {
        return matchingState.value
    }
}
