/*
 * Keeps the signed-in user's info and the video-match state as StateFlows, and relays
 * match-timeout pushes on a SharedFlow. Login events fetch the user's info and then query the
 * match state, one after the other on a single coroutine in a main-thread scope. Server pushes for
 * match state and user info overwrite the flows directly. Match-success pushes go to the
 * female-side repo. Logout and kick-out stop the login coroutine and reset both flows to empty
 * messages.
 */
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
import log.Logger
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

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched here, including
     * later login fetches.
     */
    private val scope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.Main + SupervisorJob())
    }

    /**
     * Reading this in the userInfo initializer below runs the lookup while the object is built.
     * With no user service or no current user, it starts from an empty UserInfo.
     */
    private val _userInfoFlow: MutableStateFlow<GirgirUser.UserInfo> by lazy {
        val userInfo = ServiceLocator.getService(IUserService::class.java)?.getCurrentUserInfo() ?: GirgirUser.UserInfo()
        MutableStateFlow(userInfo)
    }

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
     * With no replay or buffer, an emit while nobody collects drops the value, and with collectors
     * it suspends until each receives it.
     */
    private val timeoutSource: MutableSharedFlow<String> = MutableSharedFlow()

    private val timeoutFlow: SharedFlow<String> = timeoutSource

    override fun timeout(): SharedFlow<String> {
        return timeoutFlow
    }

    private val collectJob: AtomicReference<Job> = AtomicReference()

    init {
        Sly.滑.卵(this)
        collectJob.getAndSet(scope.launch { })
        BlockDispatcher.dispatch {
            scope.launch { }
            scope.launch { }
            scope.launch { }
        }
    }

    /** The match pushes: the user's match state, and an invite for the female side. */
    @MessageBinding
    fun onServiceUnicastEvent(event: ChatEvent) {
        // Pushes for other services are ignored. registerUnicast gets the same ChatEvents and
        // applies its own filter.
        if (event.serviceName != VIDEO_MATCH_SERVER) return
        when (event.functionName) {
            "matchStateUnicast" -> matchingState.value = VideoMatch.QueryIndexStateResp.parseFrom(event.data)
            "matchSuccessUnicast" -> ServiceLocator.getService(IVQuickMatchFemaleRepo::class.java)
                ?.inviteLiveInterconnect(VideoMatch.MatchSuccessUnicast.parseFrom(event.data))
            "matchTimeoutUnicast" -> scope.launch { timeoutSource.emit(String(event.data)) }
        }
    }

    //#region service Login/Logout
    @MessageBinding
    fun loginSuccess(event: LoginSuccessEvent) {
        // Cancelling first means a second login cannot finish after the first and overwrite the
        // newer data with stale data.
        loginJob?.cancel()
        loginJob = scope.launch {
            // The request carries only the logged-in uid, so the first entry of the reply is taken
            // as that user.
            val resp = matchCall("getUserInfos", GirgirUser.GetUserInfosReq().apply { uids = longArrayOf(event.uid) },
                GirgirUser.GetUserInfosResp(), "girgirUser")
            // On a failed call or an empty list, the previous user info is kept.
            resp.getSuccess()?.data?.firstOrNull()?.let { _userInfoFlow.value = it }
            syncMatchingState()
        }
    }

    @MessageBinding
    fun logout(event: LogoutEvent) {
        cancel("logout")
    }

    @MessageBinding
    fun onKickOut(event: KickOutEvent) {
        cancel("kickOut")
    }

    @MessageBinding
    fun registerUnicast(event: ChatEvent) {
        // Pushed user info replaces the whole value, not single fields.
        if (event.serviceName == "girgirUser" && event.functionName == "updateUserInfoUnicast") {
            _userInfoFlow.value = GirgirUser.UserInfo.parseFrom(event.data)
        }
    }

    //endregion

    private fun cancel(reason: String) {
        Logger.i(tag, "cancel $reason")
        loginJob?.cancel()
        matchingJob?.cancel()
        // Collectors see an empty UserInfo and an empty match state rather than the previous
        // account's data.
        _userInfoFlow.value = GirgirUser.UserInfo()
        matchingState.value = VideoMatch.QueryIndexStateResp()
    }

    override suspend fun forceMatchingState(type: Int, force: Boolean) {
    }

    /**
     * Asks the server for the state and keeps it; gives the kept state when the query fails.
     */
    override suspend fun syncMatchingState(): VideoMatch.QueryIndexStateResp {
        // On failure the flow keeps whatever a push or an earlier query set, and that value is
        // returned.
        matchCall("queryIndexState", VideoMatch.QueryIndexStateReq(), VideoMatch.QueryIndexStateResp())
            .getSuccess()?.let { matchingState.value = it }
        return matchingState.value
    }
}
