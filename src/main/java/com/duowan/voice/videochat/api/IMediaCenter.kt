package com.duowan.voice.videochat.api

import android.content.Context
import com.girgir.proto.nano.GirgirUser
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientCommon

/** 房间入口：进入语音房 */
interface IMediaCenter {
    /** 从 [from]（来源）进入频道 [sid]；isAutoJoin 时进房后自动加入 */
    fun enterRoom(context: Context, from: String, sid: Long, isAutoJoin: Boolean = false)

    /** 从 [from] 进入 [sid] 所在的房间（个人页、礼物面板的"在房间"入口） */
    fun joinRoom(context: Context, from: String, sid: Long) = enterRoom(context, from, sid)

    /** 频道里的用户 [user] 作为 App 的用户资料（送礼的收礼人） */
    fun convertUserInfo(user: Lpfm2ClientCommon.UserInfo): GirgirUser.UserInfo = GirgirUser.UserInfo().apply {
        uid = user.uid; nickName = user.nickName; avatarUrl = user.avatarUrl; gender = user.gender
    }
}
