package com.duowan.voice.videochat.userinfo

import androidx.lifecycle.LiveData
import com.girgir.proto.nano.GirgirUser

/** The profile of the user on the other side of the call. */
interface IUserInfoDS {
    val targetUserInfo: LiveData<GirgirUser.UserInfo>
}
