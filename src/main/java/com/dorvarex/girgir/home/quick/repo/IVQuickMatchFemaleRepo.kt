/*
 * Extends the quick-match repository with female-side calls: switching priority matching,
 * accepting an invite by id, dropping an accepted match and starting a live interconnect from a
 * match-success message.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.dorvarex.girgir.framework.kt.ResultWrapper
import kotlin.Pair

interface IVQuickMatchFemaleRepo : IVQuickMatchRepo {
    /**
     * 女性优先匹配
     */
    suspend fun switchPriorityMatch():ResultWrapper<Pair<Boolean, Boolean>>

    /**
     * 女性主动接单
     */
    suspend fun pickupMatch(inviteId: Int): ResultWrapper<Boolean>

    /**
     * 取消接单匹配
     */
    fun discardMatch(): ResultWrapper<Boolean>
    fun inviteLiveInterconnect(it: VideoMatch.MatchSuccessUnicast?)

}
