/*
 * Describes the read side of the current user's profile and match state as flows. It also declares
 * a timeout event stream, a suspend call that queries the match state directly, and a suspend call
 * that forces a match state by type.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import com.girgir.proto.nano.GirgirUser
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface IVQMUserInfo {

    /**
     * 用户信息
     */
    fun userInfoFlow(): StateFlow<GirgirUser.UserInfo?>


    /**
     * 匹配状态信息状态
     */
    fun matchingStateFlow(): StateFlow<VideoMatch.QueryIndexStateResp?>

    /**
     * 发射匹配超时事件
     */
    fun timeout(): SharedFlow<String>


    /**
     * 同步查询当前用户匹配状态
     */
    suspend fun syncMatchingState(): VideoMatch.QueryIndexStateResp?

    /**
     * 强制更新服务的匹配状态
     */
    suspend fun forceMatchingState(type: Int, force: Boolean)
}
