package com.duowan.voice.videochat.api

import android.content.Context

/** 房间入口：进入语音房 */
interface IMediaCenter {
    /** 从 [from]（来源）进入频道 [sid]；isAutoJoin 时进房后自动加入 */
    fun enterRoom(context: Context, from: String, sid: Long, isAutoJoin: Boolean = false)

    /** 从 [from] 进入 [sid] 所在的房间（个人页、礼物面板的"在房间"入口） */
    fun joinRoom(context: Context, from: String, sid: Long) = enterRoom(context, from, sid)
}
