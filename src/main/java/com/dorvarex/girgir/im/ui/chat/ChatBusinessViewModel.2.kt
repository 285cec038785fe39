package com.dorvarex.girgir.im.ui.chat

import account.AccountManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.girgir.proto.nano.FindYouPrivilege.GetFlippedChatConfigResp
import com.girgir.proto.nano.FindYouPrivilege.QueryIntimateCornerReq
import com.girgir.proto.nano.FindYouPrivilege.QueryIntimateCornerResp
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice.CustomizeImTopicV1
import com.girgir.proto.nano.GirgirNotice.UserIntimacy
import com.girgir.proto.nano.GirgirRcs.QueryUserRelationAndBannedStatusResp
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.AudioInfo
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.Session
import com.dorvarex.girgir.im.data.entity.TextInfo
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.util.TopicUtil
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.dorvarex.girgir.service.request.SignalCallBack
import com.yy.hiidostatis.defs.obj.Property
import com.yy.spf.proto.nano.SpfMission.GetIntimateSpaceMissionsReq
import com.yy.spf.proto.nano.SpfMission.GetIntimateSpaceMissionsResp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import log.Logger
import service.ServiceLocator

internal class ChatBusinessViewModel: ViewModel() {

    private var blockStatusData = SafeLiveData<Boolean>()
    private var targetUid = 0L
    private var guardPanelLoading = false
    val uidListLiveData = SafeLiveData<List<Long>>()
    private var downloadJob: Job? = null
    private var enterTime = 0L
    private var userRelationStatus: QueryUserRelationAndBannedStatusResp? = null
    private var isExclusiveRecommend = false
    private var freeVideoFlag = false
    private val userLiveData = SafeLiveData<User>()
    val flagLiveData = SafeLiveData<Boolean>()
    private val gameplayListLiveData = SafeLiveData<List<GirgirLiveplay.GameplayAndActivityDetail>>()
    private var gameplayLoaded = false
    var sessionLiveData = SafeLiveData<SessionWithUsers>()
    var flippedChatConfigLiveData = SafeLiveData<GetFlippedChatConfigResp>()
    private var intimacyData = SafeLiveData<UserIntimacy>()
    private var isInterceptOn = false
    val countLiveData = SafeLiveData<Int>()

    fun reportSendResult(message: Msg, errorCode: Int?) {
        var inviteWay: String
        var businessResult: String
        if (guardPanelLoading) {
            ServiceLocator.instance.get(IHiido::class.java)
                    ?.sendEvent("30901", "0005", "${when (getCurrentUserInfo()?.userType) {
                        1 -> {
                            1
                        }
                        4 -> {
                            2
                        }
                        else -> {
                            3
                        }
                    }}")
        } else {
            inviteWay = "${getCurrentUserInfo()?.gender}" + "_" + "${userLiveData.value?.gender}"
            businessResult = if (errorCode == 0) {"1"} else {"2"}
            val event = Property().apply {
                this.putString("key1", message.recieveUid.toString())
                this.putString("key2", "${getInviteChatType()}")
                this.putString("key3", inviteWay)
                this.putString("key4", message.msgType.value)
                this.putString("key5", businessResult)
                if (errorCode != 0) this.putString("key6", errorCode?.toString())
                this.putString("key7", "2")
            }
            ServiceLocator.instance.get(IHiido::class.java)
                    ?.sendEvent("20603", "0002", event)
        }
        if (errorCode != 0) {return}
        if (isInterceptOn && enterTime > 0L) {
            isInterceptOn = false
            ServiceLocator.instance.get(IHiido::class.java)
                    ?.sendEvent("20603", "0034"
                            , "${AccountManager.getUid()}"
                            , targetUid.toString()
                            , "${(System.currentTimeMillis() - enterTime) / 1000}")
        }
    }

    /**
     * 获取当前用户-目标用户的亲密度信息
     */
    fun loadUserIntimacy(): SafeLiveData<UserIntimacy> {
        if (intimacyData.value == null) {
            viewModelScope.launch(Dispatchers.IO) {
                val user = getUserLiveData().value
                    ?: IMDataRepository.getUser(getTargetUid())
                if (user?.userType == 2) {
                    withContext(Dispatchers.Main) {
                        vipIntimacyUpdate(false)
                    }
                } else {
                    (ChatRepository.getUserIntimacyMap(longArrayOf(getTargetUid()))?.get(getTargetUid()))?.let { intimacy ->
                        withContext(Dispatchers.Main) {
                            intimacyUpdate(false, intimacy)
                        }
                    }
                }
            }
        }
        return intimacyData
    }

    /**
     * 请求亲密空间任务
     */
    private suspend fun getIntimateSpaceMissions(): GetIntimateSpaceMissionsResp = suspendCoroutine { continuation ->
        Logger.i("ChatBusinessViewModel", "getIntimateSpaceMissions")
        GirGirRpcService.request(RpcRequest().also { rpcRequest ->
            rpcRequest.setMethodName("getIntimateSpaceMissions")
            rpcRequest.setServiceName("spfMission")
            rpcRequest.setParam(GetIntimateSpaceMissionsReq().apply {
                targetUid = getTargetUid()
                uid = AccountManager.getUid()
            })
        }, object : SignalCallBack<GetIntimateSpaceMissionsResp> {
            override fun onSuccess(result: GetIntimateSpaceMissionsResp?) {
                Logger.i("ChatBusinessViewModel", "getIntimateSpaceMissions onSuccess")
                continuation.resume(result ?: GetIntimateSpaceMissionsResp())
            }

            override fun onError(code: Int, msg: String?) {
                continuation.resume(GetIntimateSpaceMissionsResp())
            }
        })
    }

    /**
     * 发送对话开场白-文字类型
     */
    private fun sendTemplateText(topic: CustomizeImTopicV1) {
        if (topic.textTopic.isNotEmpty()) {
            val robot = Msg(targetUid).apply {
                setTextInfo(TextInfo(topic.textTopic))
                setFromTopic(true)
            }
            sendMsg(robot, true,
                    {
                        TopicUtil.reportSend(1, 1)
                        ToastUtil.show(R.string.topic_send_success)
                        TopicUtil.reportTopicSent(AccountManager.getUid(), getTargetUid(), topic.id, getUserIntimacyData().value?.intimacy ?: -1L)
                    }, {
                        Logger.e("ChatBusinessViewModel", "sendTemplate Text failed:${it.errorDetail?.message ?: ""}")
                        ToastUtil.show(R.string.topic_send_failure)
                    })
        }
    }

    /**
     * 发送对话开场白-语音类型
     */
    private fun sendTemplateAudio(topic: CustomizeImTopicV1) {
        if (topic.audioTopic.isNotEmpty()) {
            val robot = Msg(targetUid).apply {
                setAudioInfo(AudioInfo(topic.audioTopic, topic.audioDuration, true))
                setFromTopic(true)
            }
            sendMsg(robot, true,
                    {
                        TopicUtil.reportSend(1, 4)
                        TopicUtil.reportTopicSent(AccountManager.getUid(), getTargetUid(), topic.id, getUserIntimacyData().value?.intimacy ?: -1L)
                    }, {
                        Logger.e("ChatBusinessViewModel", "sendTemplate Audio failed:${it.errorDetail?.message ?: ""}")
                        ToastUtil.show(R.string.topic_send_failure)
                    })
        }
    }

    suspend fun queryIntimateCorner(): QueryIntimateCornerResp? {
        return suspendCoroutine{ continuation: Continuation<QueryIntimateCornerResp?> ->
            Logger.i("ChatBusinessViewModel", "queryIntimateCorner")
            GirGirRpcService.request(RpcRequest().also { rpcRequest ->
                rpcRequest.setMethodName("queryIntimateCorner")
                rpcRequest.setServiceName("findYouPrivilege")
                rpcRequest.setParam(QueryIntimateCornerReq().apply {
                    targetUid = getTargetUid()
                })
            }, object : SignalCallBack<QueryIntimateCornerResp> {
                override fun onSuccess(result: QueryIntimateCornerResp?) {
                    Logger.i("ChatBusinessViewModel", "queryIntimateCorner onSuccess, ${result}")
                    continuation.resume(result)
                }

                override fun onError(code: Int, msg: String?) {
                    Logger.i("ChatBusinessViewModel", "queryIntimateCorner errCode:$code, msg:$msg")
                    continuation.resume(null)
                }
            })
        }
    }

    /**
     * 发送模板消息
     * @param topicType 消息话题类型
     * @param topic 待发送数据
     */
    fun sendTemplate(topicType: Int, topic: CustomizeImTopicV1) {
        when (topicType) {
            1 -> sendTemplateText(topic)
            2 -> sendTemplateAudio(topic)
            3 -> sendTemplatePic(topic)
            4 -> sendTemplateVideo(topic)
            else -> Logger.w("ChatBusinessViewModel", "无法发送：$topicType")
        }
    }

    /**
     * 获取收信箱下一个未读对象
     */
    private fun getNextUnreadList(): SafeLiveData<List<Long>> {
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val session: Session? = if (getSession().value != null) getSession().value?.session else IMDataRepository.getSessionByUid(getTargetUid())
                if (session?.isOfficial() == 1) {
                    Logger.i("ChatBusinessViewModel", "getNextUnreadUidList isOfficial return")
                    return@launch
                }
                var timeCollect = System.currentTimeMillis()
                (if (isChatOpen()) IMDataRepository.getNextUnreadIntimateUnreadSessionList(isGiftReceived(), getTargetUid()) else IMDataRepository.getNextUnreadSessionList(getTargetUid()))?.filterNotNull()?.filter {
                    it.isNotEmpty()
                }?.collectLatest {
                    Logger.i("ChatBusinessViewModel", "getNextUnreadUidList collector = $it, cost = ${System.currentTimeMillis() - timeCollect}")
                    timeCollect = System.currentTimeMillis()
                    uidListLiveData.set(it.map { unread -> unread.recieveUid })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return uidListLiveData
    }

    companion object
}
