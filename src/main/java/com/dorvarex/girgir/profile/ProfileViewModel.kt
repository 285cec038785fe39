package com.dorvarex.girgir.profile

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.profile.widget.GuardViewData
import com.dorvarex.girgir.repository.UserRepository
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.VideoChatFrom
import com.girgir.proto.nano.FindYouDynamic
import com.girgir.proto.nano.GirgirUser
import consume.ConsumeAndUseResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator

/**
 * The profile page's target user (ProfileActivity): its info from the server, its relation, business card,
 * real-name state and intimacy, the calls to it, and the guide to post a moment after one's own edits.
 */
class ProfileViewModel : ViewModel() {
    private var targetUid = 0L
    private var from = ""
    private var roleType = ""
    private var targetRoleType = ""
    private var enterTime = 0L
    private var currentUserMale = false
    private val userInfoData = SafeLiveData<GirgirUser.UserInfo>()
    private val businessCardData = SafeLiveData<GirgirUser.GetTargetBusinessCardResp>()
    private val dynamicToastData = SafeLiveData<FindYouDynamic.QueryIfNeedDynamicToastResp>()
    private val realNameData = SafeLiveData<Boolean>()
    private val userIntimacyData = SafeLiveData<Long>()
    private val guardData = SafeLiveData<GuardViewData>()
    private var chatFrom = ChatFrom.PROFILE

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

    fun setChatFrom(from: ChatFrom) {
        chatFrom = from
    }

    fun getChatFrom() = chatFrom

    fun getDynamicToastData() = dynamicToastData

    fun getRealNameData() = realNameData

    fun getUserIntimacyData() = userIntimacyData

    fun getGuardData() = guardData

    /** The intimacy with the target that the chats have kept. */
    fun requestExtraData() {
        userIntimacyData.safeSetValue(ServiceLocator.getService(IIMChatService::class.java)?.getUserIntimacy(targetUid))
    }

    /** Whether the target passed the real-name check. */
    fun queryRealNameStatus() {
        val uid = targetUid
        UserRepository.fetchUserRealNameVerifyStatus(uid, object : IDataCallback<GirgirUser.GetSaAuthInfoResp?> {
            override fun onDataLoaded(data: GirgirUser.GetSaAuthInfoResp?) {
                if (data != null && uid == targetUid) realNameData.safeSetValue(data.authStatus == 1)
            }

            override fun onDataNotAvailable(error: Int, msg: String?) = Logger.w(TAG, "real name of $uid: $error $msg")
        })
    }

    /** Asks the server whether to guide the user, after editing the profile, to post a moment. */
    fun queryDynamicToast() {
        val request = RpcRequest().apply {
            serverName = "findYouDynamic"
            functionName = "queryIfNeedDynamicToast"
            reqParam = FindYouDynamic.QueryIfNeedDynamicToastReq()
        }
        GirGirRpcService.request<FindYouDynamic.QueryIfNeedDynamicToastResp>(request, FindYouDynamic.QueryIfNeedDynamicToastResp::class.java,
            { dynamicToastData.safeSetValue(it) }, { code, msg -> Logger.w(TAG, "dynamic toast: $code $msg") }, { Logger.w(TAG, "dynamic toast: $it") })
    }

    /**
     * The target's guard (relation type 1: whoever guards the target) with the guard gift that the guard panel offers,
     * priced from the gift list. Asked once the page has set up its observer (posted to the main thread).
     */
    fun queryGuardInfo() {
        val uid = targetUid
        viewModelScope.launch(Dispatchers.Main) {
            ChatRepository.queryGuardRelation(uid, 1) { relation ->
                if (relation == null || relation.status == 0) guardData.safeSetValue(null) else viewModelScope.launch { loadGuard(uid, relation.guardUid) }
            }
        }
    }

    private suspend fun loadGuard(uid: Long, guardUid: Long) {
        val panel = ChatRepository.queryGuardPanel(uid).getData()?.guardGiftInfo?.firstOrNull() ?: return
        val gift = ServiceLocator.getService(IGiftUIService::class.java)?.findGift(panel.id.toInt(), GUARD_GIFT_CHANNEL) ?: return
        UserRepository.getUserInfo2(guardUid, object : IDataCallback<GirgirUser.UserInfo?> {
            override fun onDataLoaded(data: GirgirUser.UserInfo?) {
                if (uid == targetUid) guardData.safeSetValue(GuardViewData(data?.avatarUrl.orEmpty(), panel.num, gift))
            }

            override fun onDataNotAvailable(error: Int, msg: String?) = Logger.w(TAG, "guard $guardUid: $error $msg")
        }, callbackMode = 2)
    }

    fun getGuardGiftInfo() = guardData.value

    /** Sends the guard gift to the target: the server takes the coins (too few offer a recharge); the guard is asked again. */
    fun sendGuardGift(activity: Activity) {
        val guard = guardData.value ?: return
        ServiceLocator.getService(IGiftUIService::class.java)?.sendGift(activity, GUARD_GIFT_CHANNEL, guard.gift,
            GirgirUser.UserInfo().apply { uid = targetUid }, guard.num, 0, callback = object : IDataCallback<ConsumeAndUseResponse> {
                override fun onDataLoaded(data: ConsumeAndUseResponse) = queryGuardInfo()

                override fun onDataNotAvailable(error: Int, msg: String?) = Logger.w(TAG, "guard gift to $targetUid: $error $msg")
            })
    }

    fun startAudioCall(activity: Activity) = startCall(activity, BusinessType.AUDIO_1V1)

    fun startVideoCall(activity: Activity) = startCall(activity, BusinessType.VIDEO_1V1)

    private fun startCall(activity: Activity, type: BusinessType) =
        ServiceLocator.getService(IVideoChatService::class.java)?.startVideoChat(activity, targetUid, VideoChatFrom.INVITE_FROM_PROFILE, type)

    fun onEditClicked() {
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20203", "0001", from)
    }

    /** The page is closing: how long it was shown is reported. */
    fun release() {
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("52001", "0002", (System.currentTimeMillis() - enterTime).toString())
    }

    fun queryBusinessCard() = UserRepository.getTargetBusinessCard(targetUid) { businessCardData.safeSetValue(it) }

    companion object {
        private const val TAG = "ProfileViewModel"
        private const val GUARD_GIFT_CHANNEL = 0
    }
}
