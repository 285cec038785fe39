/*
 * Asks IUserService for the target uid's profile as soon as the object is constructed. A non-null
 * result goes first to onLoaded and then into targetUserInfo. A failure is only logged, which
 * leaves targetUserInfo without a value.
 */
package com.duowan.voice.videochat.userinfo

import androidx.lifecycle.MutableLiveData
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.profile.api.IUserService
import com.girgir.proto.nano.GirgirUser
import log.Logger
import service.ServiceLocator

/** The peer's profile, asked of the server once the call starts; [onLoaded] gets it too. */
class UserInfoDataSource(targetUid: Long, onLoaded: (GirgirUser.UserInfo) -> Unit) : IUserInfoDS {
    override val targetUserInfo = MutableLiveData<GirgirUser.UserInfo>()

    init {
        // If no IUserService is found, no query is made and targetUserInfo never gets a value.
        ServiceLocator.getService(IUserService::class.java)?.queryUserInfo(targetUid, object : IDataCallback<GirgirUser.UserInfo?> {
            override fun onDataLoaded(data: GirgirUser.UserInfo?) {
                // A null profile is dropped, so neither onLoaded nor the observers hear of it.
                data ?: return
                // onLoaded runs before observers of targetUserInfo are notified.
                onLoaded(data)
                targetUserInfo.value = data
            }

            override fun onDataNotAvailable(error: Int, msg: String?) {
                Logger.info("UserInfoDataSource", "user $targetUid: $error $msg")
            }
        })
    }
}
