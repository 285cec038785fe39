package com.dorvarex.girgir.im.ui.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.duowan.voice.videochat.api.IVideoChatService
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirUser
import com.girgir.proto.relation.nano.Guard
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.kt.ValueWrapper
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DontProguardClass
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.data.ChatCardRepository
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.entity.NoChatCardToastBean
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.entity.VipGuideConfig
import com.dorvarex.girgir.im.impl.IntimacyConfigRepository
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.profile.api.IUserService
import com.yy.spf.proto.nano.SpfMission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import log.Logger
import account.AccountManager
import service.ServiceLocator

class ChatBusinessViewModel : ViewModel() {
    private var targetUid = 0L
    private var guardPanelLoading = false
    private var entranceEnabled = false
    private var isBlocked = false
    private var intimate = false
    private var job: Job? = null
    private var vipGuideConfig: VipGuideConfig? = null
    internal var isExclusiveRecommend = false
    internal var pendingUid = 0L
    private var bannerShowing = false
    private val userLiveData = SafeLiveData<User>()
    private val cardPurchasedLiveData = SafeLiveData<Boolean>()
    private val flagLiveData = SafeLiveData<Boolean>()
    private val gameplayListLiveData = SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>()
    internal val coupleInfoLiveData = SafeLiveData<FindYouPrivilege.QueryUserCouplesPResp>()
    private val activityListLiveData = SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>()
    private var guideShown = false
    private val flippedChatLiveData = SafeLiveData<FindYouPrivilege.FlippedChat>()
    private val unlockCouplesLiveData = SafeLiveData<GirgirNotice.UnLockCouplesPUniCast>()
    private val businessCardLiveData = SafeLiveData<GirgirUser.GetTargetBusinessCardResp>()
    private val lastMsgData = SafeLiveData<MsgWithUser>()
    private val emptyHeaderLiveData = SafeLiveData<MsgWithUser>()
    private val entranceLiveData = SafeLiveData<Boolean>()
    private val countLiveData = SafeLiveData<Int>()
    private val uiStateLiveData = SafeLiveData<ValueWrapper<Int>>()
    private val blockedLiveData = SafeLiveData<Boolean>()
    private val loadingLiveData = SafeLiveData<Boolean>()

    fun isEntranceEnabled() = entranceEnabled

    fun updateSwitchState() {
        // Sends the opposite of the current flag: 0 when it is true, 1 when it is false or not yet
        // set.
        setInvisibleReq(targetUid, if (BooleanUtil.isTrue(flagLiveData.value)) 0 else 1)
    }

    fun getLatestMsgLiveData() = lastMsgData
    fun getUnreceivedMsgLiveData() = emptyHeaderLiveData

    fun isIntimate() = intimate

    fun getCountLiveData() = countLiveData

    /**
     * Returns whatever setGiftReceived last stored, starting from false.
     */
    fun isGiftReceived() = bannerShowing

    fun getActivityLiveData() = activityListLiveData

    fun getFlippedChatLiveData() = flippedChatLiveData

    fun runWithContext(context: Context?, callback: (() -> Unit)?) {
        ServiceLocator.instance.getService(IFollowService::class.java)?.block(false,
                targetUid,
                0L,
                context,
                object : IDataCallback<Boolean> {
                    override fun onDataLoaded(data: Boolean) {
                        // The callback runs only on success and only while isBlocked is false. A
                        // failed call is ignored, so the callback never runs.
                        if (!isBlocked) {
                            callback?.invoke()
                        }
                    }

                    override fun onDataNotAvailable(resultCode: Int, desc: String) {
                    }

                })
    }

    fun getCouplesLiveData() = coupleInfoLiveData

    fun checkFeatureEnabled() = AccountManager.isEnabled()

    fun getGameplayLiveData() = gameplayListLiveData

    fun getFlagLiveData() = flagLiveData

    fun getFlippedChatConfig(callback: ((FindYouPrivilege.GetFlippedChatConfigResp?) -> Unit)?) {
        // resp may be null, and the callback is passed it unchanged. Launching in viewModelScope
        // means the callback is dropped once the ViewModel is cleared.
        ChatRepository.getFlippedChatConfig(targetUid) { resp ->
            viewModelScope.launch(Dispatchers.卵()) {
                callback?.invoke(resp)
            }
        }
    }

    fun getFlippedChatTextLiveData() = flippedChatTextLiveData

    fun updateUser(type: IUserService.DataType, callback: ((User?) -> Unit)?) {
        viewModelScope.launch(Dispatchers.ﶻ()) {
            // A special-fate session marks the chat as high potential before the user is refreshed
            IMDataRepository.getSessionByUid(selfUid())?.run {
                // isSpecialFate values 1 and 2 both count. Otherwise isSpecialFateLast must still
                // lie in the future, compared in epoch milliseconds against
                // System.currentTimeMillis().
                if (isSpecialFate() == 2 || isSpecialFate() == 1
                        || isSpecialFateLast() > System.currentTimeMillis()) {
                    Logger.info("ChatBusinessViewModel", "updateUser isSpecialFateFromHighPotential")
                    // This stores into isBlocked. Once true, runWithContext stops invoking its
                    // callback.
                    setHighPotential(true)
                }
            }
            // This looks up selfUid(), not targetUid, for both the session and the user refresh.
            IMDataRepository.updateUser(selfUid(), type,
                    object : IDataCallback<User> {
                        override fun onDataLoaded(data: User?) {
                            // postValue is used because this callback may arrive off the main
                            // thread.
                            userLiveData.postValue(data)
                            callback?.invoke(data)
                        }

                        // On failure the callback gets null and userLiveData keeps its previous
                        // value.
                        override fun onDataNotAvailable(resultCode: Int, desc: String) {
                            callback?.invoke(null)
                        }

                    })
        }
    }

    private val guardRelationLiveData = SafeLiveData<Guard.QueryGuardRelationResp>()
    fun getGuardRelationLiveData() = guardRelationLiveData
    private val guardInfoLiveData = SafeLiveData<Guard.QueryTargetGuardMeInfoResp>()
    fun getUiStateLiveData() = uiStateLiveData

    fun receiveAllGifts(recieveGiftFrom: String) {
        IMDataRepository.recieveAllGift(
                targetUid,
                recieveGiftFrom = recieveGiftFrom
        )
    }

    fun getBusinessCardLiveData() = businessCardLiveData

    fun blockFollow(context: Context) {
        ServiceLocator.instance.getService(IFollowService::class.java)?.block(true,
                targetUid,
                0L,
                context,
                object : IDataCallback<Boolean> {
                    // The analytics event is sent only after the block succeeds. Failures are
                    // silently ignored.
                    override fun onDataLoaded(data: Boolean) {
                        ServiceLocator.instance.getService(IHiido::class.java)?.sendEvent(
                                "21001", "0005",
                                selfUid().toString(), "", "3"
                        )
                    }

                    override fun onDataNotAvailable(resultCode: Int, desc: String) {}

                })
    }

    fun getUserLiveData() = userLiveData

    fun receiveImChatIncome() {
        IMDataRepository.recieveImChatIncome(targetUid)
    }

    /**
     * Suspends until the repository finishes. The label passed in identifies the chat page as the
     * purchase source.
     */
    suspend fun buyCard(bean: NoChatCardToastBean) = ChatCardRepository.buyCard("对话页", bean)

    fun setHighPotential(isHighPFate: Boolean) {
        // Backs isBlocked, which runWithContext checks before running its callback.
        isBlocked = isHighPFate
    }

    fun setGiftReceived(received: Boolean) {
        bannerShowing = received
    }

    fun loadGiftListCache() {
        ServiceLocator.instance.getService(IIMChatService::class.java)?.getImCacheGiftListMap()
    }

    /**
     * Falls back to false when the service is unavailable or its value is null.
     */
    fun hasFreeVideoTime() = ServiceLocator.instance.getService(IVideoChatService::class.java)
            ?.hasFreeVideoTime()
            ?.value ?: false

    fun isPrivileged() = guardPanelLoading

    fun getUnlockCouplesLiveData() = unlockCouplesLiveData

    fun initFlippedChatEntrance() {
        viewModelScope.launch {
            // Only shown for a chat partner of the other gender whose user type is not 2
            if (getUser(this@ChatBusinessViewModel)?.gender != getCurrentUserInfo()?.gender &&
                    getUser(this@ChatBusinessViewModel)?.userType != 2) {
                // viewModelScope runs on the main dispatcher by default, so the value can be set
                // directly here.
                getNoticeShownData().value = IntimacyConfigRepository.fetchEntranceEnabled()
            }
        }
    }

    fun setEntranceEnabled(enabled: Boolean) {
        entranceEnabled = enabled
    }

    fun setGuideShown(shown: Boolean) {
        guideShown = shown
    }

    private val flippedChatTextLiveData = SafeLiveData<String>()

    companion object

    @DontProguardClass
    data class LatestUnReceiveMsg(val uid: Long, val avatarUrl: String)

    @DontProguardClass
    data class IntimateCorner(
            val targetUid: Long,
            val resp1: FindYouPrivilege.QueryIntimateCornerResp?,
            val resp2: SpfMission.GetIntimateSpaceMissionsResp?
    )

}
