package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.launch
import service.ServiceLocator

/**
 * 男生端视频快速匹配仓库；匹配状态是服务端推送的（IVQMUserInfo）
 */
interface IVQuickMatchMaleRepo : IVQuickMatchRepo {
    suspend fun startMatch(): VideoMatch.StartMatchResp?

    suspend fun cancelMatch(syncRemote: Boolean): VideoMatch.CancelMatchResp?

    /** Whether the user is held back from matching. */
    fun detention(): Boolean

    /** The user's match state as the server last told it. */
    @Suppress("UNCHECKED_CAST")
    val queryIndexState: StateFlow<VideoMatch.QueryIndexStateResp>?
        get() = ServiceLocator.getService(IVQMUserInfo::class.java)?.matchingStateFlow() as StateFlow<VideoMatch.QueryIndexStateResp>?

    /** True while the server holds the user among those waiting. */
    val isInMatch: Boolean
        get() = queryIndexState?.value?.selfInfo?.autoMatchState?.status == VideoMatch.QUERY_INDEX_STATE_ON

    val isQuickMatching: Boolean get() = isInMatch

    /** [isInMatch] as it changes. */
    val matchState: StateFlow<Boolean>? get() = queryIndexState?.let { MatchFlows.of(it).first }

    /** Each pairing: true once the server paired the user with another. */
    val matchResultFlow: SharedFlow<Boolean>? get() = queryIndexState?.let { MatchFlows.of(it).second }

    val matchEvents: SharedFlow<Boolean>? get() = matchState

    /** Sets the match state: starts or cancels the match on the server. */
    fun setStatus(isInMatch: Boolean, from: String) {
        repoScope().launch { if (isInMatch) startMatch() else cancelMatch(true) }
    }
}

/** The flows derived from one match state, made once. */
private object MatchFlows {
    private var source: StateFlow<VideoMatch.QueryIndexStateResp>? = null
    private var flows: Pair<StateFlow<Boolean>, StateFlow<Boolean>>? = null

    @Synchronized
    fun of(state: StateFlow<VideoMatch.QueryIndexStateResp>): Pair<StateFlow<Boolean>, StateFlow<Boolean>> {
        flows?.takeIf { source === state }?.let { return it }
        val inMatch = state.map { it.selfInfo?.autoMatchState?.status == VideoMatch.QUERY_INDEX_STATE_ON }
            .stateIn(repoScope(), SharingStarted.Eagerly, false)
        val matched = state.map { (it.selfInfo?.matchedUid ?: 0L) != 0L }.stateIn(repoScope(), SharingStarted.Eagerly, false)
        source = state
        return (inMatch to matched).also { flows = it }
    }
}
