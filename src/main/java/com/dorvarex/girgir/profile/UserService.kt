package com.dorvarex.girgir.profile

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.personal.usermode.UserModeManager
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.repository.UserRepository
import com.girgir.proto.nano.GirgirUser
import event.LoginSuccessEvent
import log.Logger
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly

/**
 * The user service over UserRepository: after each login it loads the user's profile into the
 * repository and restores teenager mode from the server's base infos.
 */
class UserService : IUserService {

    override fun init() {
        UserRepository.registerEventBus()
        Sly.滑.卵(this)
    }

    @MessageBinding
    fun onLoginSuccess(event: LoginSuccessEvent) {
        UserRepository.getUserInfo2(event.uid, object : IDataCallback<GirgirUser.UserInfo?> {
            override fun onDataLoaded(data: GirgirUser.UserInfo?) = UserRepository.saveUserInfoToCache(data)

            override fun onDataNotAvailable(error: Int, msg: String?) = Logger.w(TAG, "user ${event.uid}: $error $msg")
        }, callbackMode = 2)
        UserRepository.getBaseInfos(object : IDataCallback<GirgirUser.GetBaseInfosResp?> {
            override fun onDataLoaded(data: GirgirUser.GetBaseInfosResp?) {
                data?.youthMode?.let { UserModeManager.getInstance().restoreTeenagerModeInfo(it) }
            }

            override fun onDataNotAvailable(error: Int, msg: String?) = Logger.w(TAG, "base infos: $error $msg")
        })
    }

    override fun sendChannelReportInfo() = UserRepository.channelReport()

    override fun getCurrentUserInfo(): GirgirUser.UserInfo? = UserRepository.currentUserInfoLiveData.value

    override fun fetchProfileCardInfo(uid: Long, callback: (GirgirUser.GetTargetBusinessCardResp?) -> Unit) =
        UserRepository.getTargetBusinessCard(uid, callback)

    override fun getNowTime() = System.currentTimeMillis()

    override fun observeCurrentUserInfo(owner: LifecycleOwner, observer: (GirgirUser.UserInfo?) -> Unit) =
        UserRepository.observeCurrentUserInfo(owner) { observer(it) }

    override fun updatePrivilegeInfo(uid: Long, bubble: String, avatar: String) = UserRepository.updatePrivilegeInfo(uid, avatar, bubble)

    // ProfileActivity is not in the build yet: it is named here with the extras its start() sets.
    override fun openProfileActivity(uid: Long, source: String?, chatFrom: String?, context: Context?) {
        val from = context ?: DrawableUtil.getAppContext() ?: return
        val intent = Intent().setClassName(from, "com.dorvarex.girgir.profile.ProfileActivity")
            .putExtra("KEY_UID", uid).putExtra("KEY_FROM", source).putExtra("KEY_CHAT_FROM", chatFrom)
        if (context == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        from.startActivity(intent)
    }

    companion object {
        private const val TAG = "UserService"
    }
}
