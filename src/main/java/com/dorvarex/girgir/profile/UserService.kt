/*
 * After each login, through the @MessageBinding handler, it loads the user's own info into the
 * repository cache and restores teenager mode from the base infos. The other IUserService calls
 * pass straight to UserRepository or ProfileActivity. init registers the repository's event bus
 * and passes this object to Sly.
 */
package com.dorvarex.girgir.profile

import account.AccountManager
import android.app.Activity
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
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
        // The two requests run independently; either can fail without affecting the other, and
        // failures are only logged.
        UserRepository.getUserInfo2(event.uid, object : IDataCallback<GirgirUser.UserInfo?> {
            override fun onDataLoaded(data: GirgirUser.UserInfo?) = UserRepository.saveUserInfoToCache(data)

            override fun onDataNotAvailable(error: Int, msg: String?) = Logger.w(TAG, "user ${event.uid}: $error $msg")
        }, callbackMode = 2)
        UserRepository.getBaseInfos(object : IDataCallback<GirgirUser.GetBaseInfosResp?> {
            override fun onDataLoaded(data: GirgirUser.GetBaseInfosResp?) {
                // Nothing changes when the answer or its youthMode is null.
                data?.youthMode?.let { UserModeManager.getInstance().restoreTeenagerModeInfo(it) }
            }

            override fun onDataNotAvailable(error: Int, msg: String?) = Logger.w(TAG, "base infos: $error $msg")
        })
    }

    override fun sendChannelReportInfo() = UserRepository.channelReport()

    /**
     * The repository's current value, null until the profile has been loaded.
     */
    override fun getCurrentUserInfo(): GirgirUser.UserInfo? = UserRepository.currentUserInfoLiveData.value

    override fun fetchProfileCardInfo(uid: Long, callback: (GirgirUser.GetTargetBusinessCardResp?) -> Unit) =
        UserRepository.getTargetBusinessCard(uid, callback)

    override fun getNowTime() = System.currentTimeMillis()

    /**
     * The repository takes the avatar before the bubble, so the order is swapped here.
     */
    override fun updatePrivilegeInfo(uid: Long, bubble: String, avatar: String) = UserRepository.updatePrivilegeInfo(uid, avatar, bubble)

    /**
     * All other ProfileActivity arguments go as null, 0 or an empty string.
     */
    override fun openProfileActivity(uid: Long, source: String?, chatFrom: String?, context: Context?, recommendUidList: List<Long>?, isFromHome: Boolean) =
        ProfileActivity.start(context, uid, source, chatFrom, null, null, 0L, "", null, null, null, null, recommendUidList, isFromHome)

    /**
     * Null values of the current user info never reach the observer.
     */
    override fun observeCurrentUserInfo(owner: LifecycleOwner, observer: (GirgirUser.UserInfo) -> Unit) =
        UserRepository.observeCurrentUserInfo(owner) { it?.let(observer) }

    override fun queryUserInfo(uid: Long, callback: IDataCallback<GirgirUser.UserInfo?>?) {
        UserRepository.getUserInfo2(uid, object : IDataCallback<GirgirUser.UserInfo?> {
            override fun onDataLoaded(data: GirgirUser.UserInfo?) {
                // Only the signed-in user's own info replaces the cached current user, and that
                // happens before the caller is told.
                if (uid == AccountManager.getMyUid()) UserRepository.saveUserInfoToCache(data)
                callback?.onDataLoaded(data)
            }

            override fun onDataNotAvailable(error: Int, msg: String?) {
                callback?.onDataNotAvailable(error, msg)
            }
        }, callbackMode = 2)
    }

    override fun showNewUserGiftDialog(activity: Activity, uid: Long) {
        // The toast is used once: clearing it before showing makes a second call do nothing until
        // the repository sets a new one.
        val toast = UserRepository.toastInfo ?: return
        UserRepository.toastInfo = null
        CommonDialog.Builder().content(toast.text).confirmListener(object : CommonDialog.Builder.OnConfirmListener {
            // The gift is claimed only on confirm, and the outcome is only logged.
            override fun onConfirm() = UserRepository.releaseGiftForNewUser { Logger.info(TAG, "new user gift: $it") }
        }).build().show(activity)
    }

    companion object {
        private const val TAG = "UserService"
    }
}
