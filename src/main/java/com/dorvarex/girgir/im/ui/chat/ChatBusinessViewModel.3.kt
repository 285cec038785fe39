package com.dorvarex.girgir.im.ui.chat

import account.AccountManager
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirRcs
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.kt.Event
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.CountDownTask
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.ImageInfo
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.entity.VipGuideConfig
import com.dorvarex.girgir.im.util.TopicUtil
import com.dorvarex.girgir.profile.api.IFollowService
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.profile.api.UserVipLevel
import com.lorranex.turnover.gift.bean.GiftInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import log.Logger
import protocol.ChatEvent
import service.ServiceLocator
import vip.VipHelper

class ChatBusinessViewModel : ViewModel() {

    companion object {
        private const val TAG = "ChatBusinessViewModel"

        /**
         * 1s
         */
        private const val PER_TIME_INTERVAL = 1_000L
    }

    var targetUid: Long = 0L

    // 当前聊天的用户对象
    var user: User? = null
        private set

    var timerJob: Job? = null // 倒计时
      private set

    //发起提醒
    var replyTimer: CountDownTask? = null
        private set

    //是否发送给免费消息
    private var freeMsgTipSent = false

    private var userRelationStatus: GirgirRcs.QueryUserRelationAndBannedStatusResp? = null
    // 提醒的配置
    private var vipGuideConfig: VipGuideConfig? = null
    private var isReaded = false
    var isSessionShowGuide = false
        private set

    var startTime: Long = 0L

    private var blockStatusData = SafeLiveData<Boolean>()
    private var flagLiveData = SafeLiveData<Boolean>()

    private var coupleInfoLiveData = SafeLiveData<FindYouPrivilege.QueryUserCouplesPResp>()

    private var activityListLiveData = SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>()
    var giftLockEnabled = false

    private var flippedChatConfigLiveData = SafeLiveData<FindYouPrivilege.GetFlippedChatConfigResp>()

    /**
     * 当前聊天的相关信息（未读与最新消息）
     */
    private var sessionLiveData = SafeLiveData<SessionWithUsers>()

    /**
     * 当前会话最新一条消息
     */
    private var lastMsgData = SafeLiveData<MsgWithUser>()

    private var countLiveData = SafeLiveData<Int>()
    private var eventCountLiveData = SafeLiveData<Event<Int>>()

    val replyTimerCallback = object : CountDownTask.Callback {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
        }
    }


    fun onUserIntimacyUnticast(event: ChatEvent) {
        // The flipped chat feature counts as on only when the config value is exactly 1; otherwise
        // the notice is ignored.
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) != 1) {
            return
        }

        val rsp = GirgirNotice.UpdateUserIntimacyUnicast.parseFrom(event.payload)

        // Only notices about the current chat partner are applied; notices for any other uid are
        // dropped.
        if (rsp != null &&
            rsp.userIntimacy.targetUid == getUid()
        ) {
            Logger.info(TAG, "updateUserIntimacyUnicast, rsp:$rsp")
            getUserIntimacyData().value = rsp.userIntimacy

            /**
             * 更新IntimacyCache的值
             */
            rsp.userIntimacy?.let { userIntimacy ->
                val intimacy = userIntimacy.intimacy

                // Cache key is "<my uid>-<chat partner uid>", for example "1001-2002", so each
                // pair of users gets its own intimacy entry.
                val key = "${AccountManager.getMyUid()}-${getUid()}"

                ChatRepository.userIntimacyCache[key] = intimacy
            }
        }
    }

    fun startReplyTimer() {

        // The reply guide is only for users below the SENIOR VIP level, and only when the config
        // enables it.
        if (!VipHelper.hasVipLevel(UserVipLevel.SENIOR) && vipGuideConfig?.msg_read_guide_enable == true
        ) {
            // Stops any running timer first, so only one reply timer exists at a time.
            stopReplyTimer()

            Logger.info(TAG, "startReplyTimer " + vipGuideConfig?.msg_read_guide_time_second)

            // Uses 120 when the config gives no msg_read_guide_time_second, and ticks every
            // PER_TIME_INTERVAL (1000 ms).
            replyTimer = CountDownTask(
                    vipGuideConfig?.msg_read_guide_time_second ?: 120,
                    PER_TIME_INTERVAL
            ).apply {

                addCountDownTimerCallback(replyTimerCallback)
            }
            replyTimer?.start()
        }
    }

    /**
     * 发送免费消息提示
     */
    fun sendFreeMessageTipNeed() {
        if (freeMsgTipSent) {
            return
        }
        user?.let { user ->
            if (user.userType != 2 && getUserIntimacyData().value != null) {
                // The flag is set before the query starts, so later calls do not query again even
                // if this query fails.
                freeMsgTipSent = true
                viewModelScope.launch(Dispatchers.IO) {
                    IMDataRepository.mFreeMessageRepository.queryUserFreeMsgNum(getUid())
                }
            }
        }
    }

    /**
     * 查询cp关系状态
     */
    fun snycUserCouplesPrivilege(): SafeLiveData<FindYouPrivilege.QueryUserCouplesPResp> {
        // The result arrives through the callback, so the returned LiveData is empty at first. A
        // failed or empty response posts null.
        ChatRepository.queryUserCouplesPrivilege(targetUid) { rsp ->
            if (rsp != null && rsp.code == 0 && rsp.pInfoMap != null) {
                ServiceLocator.getService(IUserService::class.java)?.let { service ->
                    service.getCurrentUserInfo()?.let { it ->
                        val userpInfo = rsp.pInfoMap.get(it.uid)
                        val pInfoList = userpInfo?.pInfoList
                        var avatar = ""
                        var chatBubble = ""
                        pInfoList?.forEach {
                            // pType 1 is the cp avatar frame and 2 is the chat bubble; other types
                            // are ignored. If a type repeats, the last entry wins. A missing type
                            // leaves an empty string, which clears the old value.
                            when (it.pType) {
                                //cp头像框
                                1 -> avatar = it.icon
                                //cp气泡框
                                2 -> chatBubble = it.icon
                            }
                        }
                        service.updatePrivilegeInfo(it.uid, chatBubble, avatar)
                        Logger.info(TAG, "chatBubble = $chatBubble , avatar = $avatar")
                    }
                }

                val user: User? = getUserLiveData().value;
                user?.let { it ->
                    val oldPrivilegeAvatar = it.privilegeAvatar
                    val oldPrivilegeBubble = it.privilegeBubble
                    val userpInfo = rsp.pInfoMap.get(it.uid)
                    val pInfoList = userpInfo?.pInfoList
                    var avatar = ""
                    var chatBubble = ""
                    pInfoList?.forEach {
                        when (it.pType) {
                            //cp头像框
                            1 -> avatar = it.icon
                            //cp气泡框
                            2 -> chatBubble = it.icon
                        }
                    }
                    it.privilegeAvatar = avatar
                    it.privilegeBubble = chatBubble
                    //cp头像框或者气泡框有变更，刷新一次本地数据库，同时刷新通知UI
                    if (oldPrivilegeAvatar != it.privilegeAvatar
                            || oldPrivilegeBubble != it.privilegeBubble) {
                        Logger.info(TAG, "update user privilege avatar = ${it.privilegeAvatar}, privilege bubble = ${it.privilegeBubble}")
                        IMDataRepository.insertUser(it)
                        getUserLiveData().value = it
                    }
                }
                getCountLiveData().value = rsp.level
                getCouplesLiveData().value = rsp
            } else {
                getCouplesLiveData().value = null

            }
        }
        return coupleInfoLiveData
    }

    /**
     * 此操作是否需要校验关注关系
     */
    fun checkRelationBeforeAction(activity: Context?, needCheckRelation: Boolean, action: (() -> Unit)?) {
        if (canSendFreeMsg()) {
            showFlippedChatNotice(activity, action)
        } else {
            // The action runs unless a relation check is requested and verificationCounterpart
            // reports true.
            if (!needCheckRelation || !BooleanUtil.isTrue(ServiceLocator.getService(IFollowService::class.java)?.verificationCounterpart(userRelationStatus))) {
                action?.invoke()
            }
        }
    }

    fun getSession() {
        // Skips the call once a session value exists, so the flow is collected only once after the
        // first emission.
        if (sessionLiveData.value != null) {
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            IMDataRepository.getSessionFlowByUid(getUid())
                ?.distinctUntilChanged()
                ?.collectLatest {
                    sessionLiveData.postValue(it)
                }
        }
    }

    fun queryMatchMakerRelation() {
        // targetUid is read before launching, so the query uses the uid present at call time.
        val uid = targetUid
        viewModelScope.launch(Dispatchers.IO) {
            ChatRepository.queryMatchMakerRelation(uid)
        }
    }

    fun getGiftInfoMap(): Map<Int, GiftInfo> {
        // A missing or empty gift cache gives a new empty map.
        return if (ServiceLocator.getService(IIMChatService::class.java)?.imCacheGiftListMap?.isEmpty() == false) {
            ServiceLocator.getService(IIMChatService::class.java)?.imCacheGiftListMap as MutableMap<Int, GiftInfo>
        } else mutableMapOf()
    }

    fun handleChatClick(activity: Context) {
        if (canSendFreeMsg()) {
            showFlippedChatNotice(activity)
        } else {
            runWithContext(activity)
        }
    }

    fun sendTemplatePic(v: GirgirNotice.CustomizeImTopicV1) {
        // Nothing is sent when the template has no picture. The same picture string fills both
        // image fields.
        if (v.picTopic.isNotEmpty()) {
            val message = Msg(targetUid).apply {
                imageInfo = ImageInfo(v.picTopic, v.picTopic, v.picWidth, v.picHeight)
                isFromTopic = true
            }

            sendMsg(message, true, {
                TopicUtil.reportClick(1, 2)
                TopicUtil.reportSend(
                    AccountManager.getMyUid(),
                    getUid(),
                    v.id,
                    getUserIntimacyData().value?.intimacy ?: -1L
                )
            }, { e ->
            })
        }
    }

}
