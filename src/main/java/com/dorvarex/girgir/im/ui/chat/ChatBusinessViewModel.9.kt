package com.dorvarex.girgir.im.ui.chat

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.duowan.voice.videochat.api.IVideoChatService
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirRcs
import com.girgir.proto.nano.GirgirUser
import com.girgir.proto.relation.nano.Guard
import com.dorvarex.girgir.framework.util.CountDownTask
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.HotTopicData
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.service.request.ServiceResult
import com.syroren.im.Error
import com.yy.spf.proto.nano.SpfImdock
import com.yy.spf.proto.nano.SpfMission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import service.ServiceLocator

class ChatBusinessViewModel : ViewModel() {

    /** 指定聊天对象的uid */
    var targetUid: Long = 0

    private var userLiveData: SafeLiveData<User> = SafeLiveData()

    private var blockStatusData: SafeLiveData<Boolean> = SafeLiveData()

    private var flagLiveData = SafeLiveData<Boolean>()

    private var gameplayListLiveData: SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>> = SafeLiveData()

    var giftLockEnabled = false
        private set

    /** 翻转聊天配置 */
    private var flippedChatConfigLiveData: SafeLiveData<FindYouPrivilege.GetFlippedChatConfigResp> = SafeLiveData()

    /** 翻转聊天对象 */
    private var flippedChatLiveData2: SafeLiveData<FindYouPrivilege.FlippedChat> = SafeLiveData()

    /** 任务进度 */
    private var missionProgressLiveData: SafeLiveData<SpfMission.MissionProgressMsg> = SafeLiveData()

    /** 会话 */
    private var sessionLiveData: SafeLiveData<SessionWithUsers> = SafeLiveData()

    /** 任务列表 */
    private var missionInfoData: SafeLiveData<Array<SpfMission.MissionInfo>> = SafeLiveData()

    var isFreeVideoChecked = false

    var isExclusiveRecommend = false

    lateinit var beforeExpireTipFormat: String
    lateinit var afterExpireTipFormat: String

    private var cardPurchasedLiveData: SafeLiveData<Boolean> = SafeLiveData()

    var replyTimer: CountDownTask? = null

    var freeMsgTipSent = false

    var countLiveData2: SafeLiveData<Int> = SafeLiveData()

    private var freeVideoFlag = false

    private var uidListLiveData: SafeLiveData<List<Long>> = SafeLiveData()

    private val freeMsgStateLiveData = SafeLiveData<Boolean>()

    val freeVideoTime: LiveData<Boolean>
        get() = freeMsgStateLiveData

    val session: SafeLiveData<SessionWithUsers>
        get() = sessionLiveData

    val missionProgress: SafeLiveData<SpfMission.MissionProgressMsg>
        get() = missionProgressLiveData

    val missionInfo: SafeLiveData<Array<SpfMission.MissionInfo>>
        get() = missionInfoData

    private var entranceLiveData: SafeLiveData<Boolean> = SafeLiveData()

    var guardPanelLoading = false

    private fun setUserRelationResp(resp: GirgirRcs.QueryUserRelationAndBannedStatusResp) {
    }

    private fun isDismissed(): Boolean {
        return true
    }

    fun queryHotTopic() {
        viewModelScope.launch(Dispatchers.IO) {
            val topics = HotTopicData.fetchHotTopics()
            hotTopics.value = topics
        }
    }

    val targetGuardMeInfo: SafeLiveData<Guard.QueryTargetGuardMeInfoResp> = SafeLiveData<Guard.QueryTargetGuardMeInfoResp>()

    private fun setRecieveGift(b: Boolean) {
    }

    fun queryTargetGuardMeInfo() {
        viewModelScope.launch(Dispatchers.IO) {
            if (!isDismissed()) {
                return@launch
            }
            // Switched off before the request and back on once any result has been handled,
            // including errors.
            setRecieveGift(false)
            when (val res =
                ChatRepository.queryTargetGuardMeInfo(targetUid)) {
                is ServiceResult.Success -> {
                    (res.data)?.let {
                        targetGuardMeInfo.value = it
                    }
                }
                is ServiceResult.Error -> {
                    // An error without a message shows no toast, and other result kinds are
                    // ignored.
                    res.message?.let { ToastUtil.showToast(it) }
                }
                else -> {}
            }
            setRecieveGift(true)
        }
    }
    fun payForVideoImMsg(msg: Msg, callback: (Msg?) -> Unit) {
        // A message without paidVideoRecordData is deducted with record id 0. The callback runs on
        // the main thread and only for a non-null response, so a failed deduction never calls
        // back.
        ChatRepository.deduceVideoImIncome(msg.paidVideoRecordData?.videoMsgRecordId ?: 0L, msg.senderUid) { resp: SpfImdock.DeduceVideoImIncomeResp? ->
            viewModelScope.launch(Dispatchers.Main) {
                if (resp != null) {
                    callback(msg)
                }
            }
        }
    }

    val flippedChatConfig: SafeLiveData<FindYouPrivilege.GetFlippedChatConfigResp>
        get() = flippedChatConfigLiveData

    val followStatus: SafeLiveData<Boolean>
        get() = cardPurchasedLiveData

    private val stringListLiveData: SafeLiveData<List<String>> = SafeLiveData()

    val uidList: SafeLiveData<List<Long>>
        get() = uidListLiveData

    /** 翻转聊天卡是否仍在有效期内 */
    val isFlippedChatActive: Boolean
        get() = (flippedChatLiveData2.value?.endTime ?: 0L) > ServiceLocator.getService(IUserService::class.java)!!.nowTime

    fun queryUserRelationAndBannedStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            // Does nothing if the follow service is unavailable or returns no result.
            val followService = ServiceLocator.getService(IFollowService::class.java) ?: return@launch
            followService.queryUserRelationAndBannedStatus(targetUid)?.let { setUserRelationResp(it) }
        }
    }

    fun initGuardRelation() {
        viewModelScope.launch(Dispatchers.IO) {
            delay(500L)
            // Queries only when the current user's gender differs from the target's and the
            // target's userType is not 2. A null on one side and a known value on the other still
            // count as different.
            if (ServiceLocator.getService(IUserService::class.java)?.currentUserInfo?.gender != userLiveData.value?.gender && userLiveData.value?.userType != 2) {
                ChatRepository.queryGuardRelation(targetUid, 2) { }
            }
        }
    }

    val guardPanelVisible: SafeLiveData<Boolean>
        get() = entranceLiveData

    private val guardPanel: SafeLiveData<Guard.QueryGuardPanelResp> = SafeLiveData()

    suspend fun exchangeVideoVoucher(uuid: String) = ChatRepository.videoVoucherExchangeInIm(uuid)

    fun toggleTargetSessionTop(uid: Long, top: Boolean) {
        // Launched in viewModelScope, so it is cancelled when this ViewModel is cleared.
        viewModelScope.launch {
            doToggleTargetSessionTop(top, uid)
        }
    }

    fun queryGuardPanel() {
        viewModelScope.launch(Dispatchers.IO) {
            when (val res = ChatRepository.queryGuardPanel(targetUid)) {
                is ServiceResult.Success -> {
                    res.data?.let {
                        guardPanel.value = it
                    }
                }
                is ServiceResult.Error -> {
                    res.message?.let { ToastUtil.showToast(it) }
                }
                else -> {}
            }
        }
    }

    val hotTopics: SafeLiveData<List<String>>
        get() = stringListLiveData

    fun queryHistoryMsgs(
        msgList: MutableList<Msg>,
        totalUnread: Int,
        totalUnread1: Long,
        successBlock: (MutableList<Msg>) -> Unit,
        errorBlock: (Error?) -> Unit
    ) {
        ChatRepository.queryHistoryImReq(
            targetUid,
            msgId = totalUnread1,
            "",
            { msgs ->
                msgList.addAll(msgs)
                // Fetched messages are appended to the caller's own list, and that same list
                // instance is handed to successBlock.
                successBlock(msgList)
            },
            errorBlock
        )
    }

    fun getCurrentUserInfo(): GirgirUser.UserInfo? {
        return ServiceLocator.getService(IUserService::class.java)?.currentUserInfo
    }

    fun observeFreeVideoTime(owner: LifecycleOwner, observer: Observer<Boolean>) {
        // Silently skips observing when the video chat service or its LiveData is absent. The
        // observer stays tied to the owner's lifecycle.
        ServiceLocator.getService(IVideoChatService::class.java)?.hasFreeVideoTime()?.observe(owner, observer)
    }

    companion object
}
