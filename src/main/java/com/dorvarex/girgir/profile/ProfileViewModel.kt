package com.dorvarex.girgir.profile

import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.repository.UserRepository
import com.girgir.proto.nano.GirgirUser
import log.Logger
import service.ServiceLocator

/** The profile page's target user (ProfileActivity): its info from the server, its relation and its business card. */
class ProfileViewModel : ViewModel() {
    private var targetUid = 0L
    private var from = ""
    private var roleType = ""
    private var targetRoleType = ""
    private var enterTime = 0L
    private var currentUserMale = false
    private val userInfoData = SafeLiveData<GirgirUser.UserInfo>()
    private val businessCardData = SafeLiveData<GirgirUser.GetTargetBusinessCardResp>()

    fun getTargetUid() = targetUid

    fun setTargetUid(uid: Long) {
        targetUid = uid
    }

    fun setFrom(from: String) {
        this.from = from
    }

    fun setRoleType(roleType: String) {
        this.roleType = roleType
    }

    fun setTargetRoleType(roleType: String) {
        targetRoleType = roleType
    }

    fun setEnterTime(time: Long) {
        enterTime = time
    }

    fun setCurrentUserMale(male: Boolean) {
        currentUserMale = male
    }

    fun getUserInfoData() = userInfoData

    fun getBusinessCardData() = businessCardData

    /** Loads the target's info from the server; an answer for a target no longer shown is dropped. */
    fun refreshUserInfo() {
        val uid = targetUid
        UserRepository.getUserInfo2(uid, object : IDataCallback<GirgirUser.UserInfo?> {
            override fun onDataLoaded(data: GirgirUser.UserInfo?) {
                if (data != null && uid == targetUid) userInfoData.safeSetValue(data)
            }

            override fun onDataNotAvailable(error: Int, msg: String?) = Logger.w(TAG, "user $uid: $error $msg")
        }, callbackMode = 2)
    }

    /** The relation to the target: whether the user follows and has blocked it. */
    fun requestInitData() {
        ServiceLocator.getService(IFollowService::class.java)?.run {
            getFollowStatusData(targetUid, true)
            getBlockStatusData(targetUid)
        }
    }

    fun queryBusinessCard() = UserRepository.getTargetBusinessCard(targetUid) { businessCardData.safeSetValue(it) }

    companion object {
        private const val TAG = "ProfileViewModel"
    }
}
