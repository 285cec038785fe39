package com.duowan.voice.room.roomlink

import com.duowan.voice.videochat.api.LinkStatus
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientCommon

/** A room member and whether they are linked (on a seat). */
data class UserInfoWithLinkStatus(val user: Lpfm2ClientCommon.UserInfo, val linkStatus: LinkStatus)
