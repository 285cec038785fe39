package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 视频快速匹配仓库的公共部分：背景乐、充值通知、邀请信息
 */
interface IVQuickMatchRepo {
    fun toggleBgm(enable: Boolean, tag: String)

    fun chargeUnicast(): SharedFlow<Boolean>

    fun bgmFlow(): StateFlow<Boolean>?

    fun bgmState(): Boolean

    /** The invite [inviteId] received, null when there is none. */
    fun currentInviteInfo(inviteId: Int): VideoMatch.MatchSuccessUnicast?
}

private val scope by lazy { CoroutineScope(Dispatchers.IO + SupervisorJob()) }

/** The scope the match repos run their work in. */
fun repoScope(): CoroutineScope = scope
