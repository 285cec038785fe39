package com.duowan.voice.videochat.utils

import com.girgir.proto.nano.GirgirUser
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientCommon

/** A live user as the app's user info (null for none). */
fun Lpfm2ClientCommon.UserInfo?.toUserInfo(): GirgirUser.UserInfo? = this?.let {
    GirgirUser.UserInfo().apply { uid = it.uid; nickName = it.nickName; avatarUrl = it.avatarUrl }
}
