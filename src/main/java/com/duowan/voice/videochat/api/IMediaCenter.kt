package com.duowan.voice.videochat.api

import android.content.Context

/** 房间入口：进入语音房 */
interface IMediaCenter {
    /** 从 [from]（来源）进入频道 [sid]；isAutoJoin 时进房后自动加入 */
    fun enterRoom(context: Context, from: String, sid: Long, isAutoJoin: Boolean = false)
}
