package com.dorvarex.girgir.im.ui.chat

import account.AccountManager
import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.girgir.proto.nano.GirgirNotice
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.ViewMarginUtil
import com.dorvarex.girgir.framework.widget.dialog.LoadingDialogV2Utils
import com.dorvarex.girgir.game.GameEntrance
import com.dorvarex.girgir.game.GameType
import com.dorvarex.girgir.game.IGame
import com.dorvarex.girgir.game.IGameService
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.info.IMGameData
import com.dorvarex.girgir.im.data.entity.info.ImUserCallbackInfoConfig
import com.dorvarex.girgir.im.event.ShowGiftBarEvent
import com.dorvarex.girgir.im.event.SpanVideoChatEvent
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.chat.keyboard.KeyBoardOutFunctionView
import com.dorvarex.girgir.im.ui.chat.keyboard.record.VoiceRecordHelper
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.dialog.TemplatePreviewSendDialog
import com.dorvarex.girgir.im.ui.dialog.ChatLongClickPop
import com.dorvarex.girgir.im.ui.dialog.SendUserCallbackMsgDialog
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogTab
import com.yy.imagepicker.image.bean.ImageItem
import guard.GuardGiftEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.util.BasicConfig
import tv.athena.util.NetworkUtils

class ChatFragment : AbsBaseFragment() {
    private var viewModel: ChatBusinessViewModel? = null
    private var callbackConfig: ImUserCallbackInfoConfig? = null

    private lateinit var longClickPop: ChatLongClickPop

    /**
     * The hex hash code tells log lines from different fragment instances apart.
     */
    private val logTag: String = "ChatFragment#" + Integer.toHexString(hashCode())

    /**
     * Built on first access, using whatever viewModel holds at that moment. Assigning viewModel
     * later does not reach the adapter.
     */
    private val adapter by lazy {
        ChatAdapter(viewModel, this, ::resendMsgForChatCard, ::checkFreeVoucher)
    }

    @MessageBinding
    fun sendGuardGift(event: GuardGiftEvent) {
        Logger.d(logTag, "sendGuardGift ${event.uid}, ${event.guardId}，${event.uidList?.size}")
        LoadingDialogV2Utils.showLoadingDialog2(context)
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                when (val res = sendGuardGiftTask(event.uid, event.guardId, event.uidList, event.chargeType, event.isOpenWealthCard)) {
                    is RequestResult.Success -> {
                        withContext(Dispatchers.Main) {
                            ToastUtil.showToast(resources.getString(R.string.act_guardian_sendSuc))
                        }
                    }
                    is RequestResult.Failure -> {
                        withContext(Dispatchers.Main) {
                            handleException(res.exception, "sendGuardGift")
                        }
                    }
                }
            } finally {
                // Runs on success, failure or cancellation, so the dialog shown before launch is
                // always closed.
                LoadingDialogV2Utils.dismissRequestDialog()
            }
        }
    }

    @MessageBinding
    fun showGiftBarByMessage(event: ShowGiftBarEvent) {
        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.reset()
        // Only an explicit true opens the guard tab. Null or false pass no tab.
        showGiftDialog(event.from, if (event.autoNavigateToGuardTab == true) GiftDialogTab.GIFT_DIALOG_TAB_GUARD else null)
    }

    @MessageBinding
    fun spanVideoChatEvent(event: SpanVideoChatEvent) {
        // The stat event depends on firstCharge, but video chat opens in either case.
        if (BooleanUtil.isTrue(event.firstCharge)) {
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("52002", "0004")
        }
        setVideoChatFromDefault(true)
    }

    fun checkFreeVoucher() {
        Logger.d(logTag, "checkFreeVoucher")
        view?.findViewById<ChatRecyclerView>(R.id.rv_chat)?.apply {
            // Waits 1000 ms, then reads the visible range as it is at that time. The cast requires
            // rv_chat to use a LinearLayoutManager.
            this.postDelayed({
                val currentShowMsg = layoutManager?.let {
                    (it as LinearLayoutManager).run {
                        // Both positions are RecyclerView.NO_POSITION (-1) when nothing is
                        // visible, and they are passed to getItem unchanged.
                        val min = findFirstVisibleItemPosition()
                        val max = findLastVisibleItemPosition()
                        this@ChatFragment.adapter.getItem(min, max)
                    }
                }
                updateFreeVoucher(currentShowMsg)
            }, 1000)
        }
    }

    fun showSendUserCallbackMsgDialog(targetUid: Long, source: String?) {
        // Without a loaded callbackConfig, no dialog is shown.
        callbackConfig?.let {
            val dialog = SendUserCallbackMsgDialog.newInstance(targetUid, it.popContent, it.diamond, it.gold, source)
            dialog.setSendCallback {
                Logger.d(logTag, "showSendUserCallbackMsgDialog send")
                refreshUid(targetUid)
            }
            dialog.show(this)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun initKeyboard() {
        // Falls back to an empty session id when no session is loaded yet.
        VoiceRecordHelper.getInstance().setup(AccountManager.getUid().toString(), viewModel?.getSession()?.value?.session?.toString() ?: "", requireContext())

        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.addKeyBoardClickListener(object : EmoticonsKeyBoard.IKeyBoardCallback {
            override fun onClickRecord(path: String?, duration: Int) {
                Logger.d(logTag, "onClickRecord $path $duration")
                // Null or empty recordings are dropped without sending.
                if (!path.isNullOrEmpty()) {
                    viewModel?.showFlippedChatDefault(context) {
                        viewModel?.sendVoice(path, duration)
                    }
                }
            }

            override fun onClickVideoChat() {
                Logger.d(logTag, "onClickVideoChat")
                (ServiceLocator.getService(IHiido::class.java))?.let {
                    // A null gender is reported as the text "null". A null free-time flag is
                    // reported as an empty string.
                    it.sendEvent("20603", "0033", viewModel?.getUserLiveData()?.value?.gender.toString(), viewModel?.hasFreeVideoTime()?.toString() ?: "")
                }
                viewModel?.checkRelationBeforeAction(context, true, {
                    setVideoChatFromDefault(true)
                })
            }

            override fun onClickAudioChat() {
                Logger.d(logTag, "onClickAudioChat")
                viewModel?.checkRelationBeforeAction(context, true, {
                    setVideoChatFromDefault(false)
                })
            }

            override fun onClickSend(text: String) {
                Logger.d(logTag, "onClickSend:$text")
                if (!TextUtils.isEmpty(text)) {
                    val keyBoardOutFunctionView = view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)
                    // If the template panel is showing, it is lifted above the keyboard by
                    // heightIncrement plus 10 dp before the text goes out.
                    if (keyBoardOutFunctionView?.findViewById<ConstraintLayout>(R.id.ll_model)?.visibility == View.VISIBLE) {
                        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.apply {
                            val height = heightIncrement
                            ViewMarginUtil.setBottomMargin(keyBoardOutFunctionView?.findViewById<ConstraintLayout?>(R.id.ll_model), height + DimensionUtil.dp2px(10))
                        }
                    }

                    viewModel?.showFlippedChatDefault(context) {
                        viewModel?.sendText(text)
                    }
                }
            }

            override fun onPhoto(path: List<ImageItem>) {
                Logger.d(logTag, "onPhoto ${path.size}")
                viewModel?.showFlippedChatDefault(context) { viewModel?.sendPhotos(path) }
            }

            override fun onClickPhoto() {
                Logger.d(logTag, "onClickPhoto")
                // The network is checked before the relation check. When offline, only the toast
                // is shown.
                if (!NetworkUtils.isNetworkAvailable(BasicConfig.getAppContext())) {
                    ToastUtil.showToast(R.string.network_error)
                    return
                }
                viewModel?.checkRelationBeforeAction(context, true) {
                    val height = view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.heightIncrement
                    // A missing keyboard view counts as height 0, which leaves a 15 dp margin.
                    ViewMarginUtil.setBottomMargin(view?.findViewById<ConstraintLayout?>(R.id.ll_model), (height
                            ?: 0) + DimensionUtil.dp2px(15))
                }
            }

            override fun onClickEmoticons() {
                Logger.d(logTag, "onClickEmoticons")
                refreshWithUid()
            }

            override fun onClickGift() {
                showGiftDialog("3")
            }

            override fun onClickTopic(index: Int, topic: GirgirNotice.CustomizeImTopicV1) {
                Logger.d(logTag, "onClickPhoto $index")
                pasteTopic(index, topic)
            }

            //展示二级话题弹窗
            override fun onClickTopicSecond(topic: List<GirgirNotice.CustomizeImTopicV1>, parentTopicIndex: Int) {
                val dialog = TemplatePreviewSendDialog()
                // This cast requires the list to be an ArrayList at runtime. Any other List type
                // throws ClassCastException.
                dialog.setTopics(topic as ArrayList<GirgirNotice.CustomizeImTopicV1>)
                dialog.setItemClickListener { current, index ->
                    updateTopic(index, current)
                }
                dialog.showAt(context, parentTopicIndex)
            }

            override fun onClickSendPasteTemplate(index: Int, topic: GirgirNotice.CustomizeImTopicV1) {
                Logger.d(logTag, "onClickSendPasteTemplate $index ${topic.id}")
                updateTopic(index, topic)
            }
            override fun onMoreGameBoxClick() {
                Logger.d(logTag, "onMoreGameBoxClick")
                viewModel?.checkRelationBeforeAction(context, true) {
                    ServiceLocator.getService(IEntertainmentService::class.java)?.jumpIntoGamesHome(requireContext())
                }
            }

            override fun onGameItemClick(jumpUrl: String) {
                Logger.d(logTag, "onGameItemClick $jumpUrl")
                // Only exact matches on the two game values start an in-chat game. Any other
                // jumpUrl is opened as a URL.
                val type = when (jumpUrl) {
                    GameType.BAG_SHEAR.value -> GameType.BAG_SHEAR
                    GameType.DICE.value -> GameType.DICE
                    else -> GameType.UNKNOW
                }
                if (type == GameType.DICE || type == GameType.BAG_SHEAR) {
                    viewModel?.let { vm ->
                        val from = AccountManager.getUid()
                        // The return leaves onGameItemClick itself, since let is inline, so a
                        // sender uid of 0 also skips the stat event below.
                        if (from == 0L) {
                            Logger.d(logTag, "sender uid is 0, ignored.")
                            return
                        }

                        val to = vm.getTargetUid()
                        ServiceLocator.getService(IGameService::class.java)?.let {
                            // If startGame returns null, no game message is sent, but the stat
                            // event is still reported.
                            it.startGame(from, to, type, GameEntrance.IM_ENTRANCE)?.let { gameInfo ->
                                Logger.d(logTag, "ready to send game message. type = $type, toUid = $to.")
                                val msg = Msg(to)
                                msg.imGameData = IMGameData(IGame.fromType(type), gameInfo.id)
                                viewModel?.sendMsg(msg, true)
                            }
                        }
                    }
                    //骰子暗号:2，剪刀石头布暗号：3
                    val securityCode = if (type == GameType.DICE) "2" else if (type == GameType.BAG_SHEAR) "3" else ""
                    // In this branch the type is always DICE or BAG_SHEAR, so the code is never
                    // empty.
                    if (!TextUtils.isEmpty(securityCode)) {
                        (ServiceLocator.getService(IHiido::class.java))?.sendEvent("20701", "0037", securityCode)
                    }

                } else {
                    openGameUrl(jumpUrl)
                }
            }

            override fun onKeyboardShowOrHide(showOrHide: Boolean) {
                refreshWithUid()
                // The layout is adjusted here only when the keyboard shows. Hiding it only
                // triggers the refresh.
                if (showOrHide) {
                    updateLayoutForKeyboard(true)
                }
            }

            override fun onFuncViewVisibleToggle(view: View?) {
                // A non-null view means the function panel is visible.
                updateLayoutForKeyboard(view != null)
            }
        })

        ServiceLocator.getService(IUserService::class.java)?.apply {
            observeCurrentUserInfo(this@ChatFragment) { userInfo -> onUserInfoLoaded(userInfo) }
        }
    }

    fun resendMsgForChatCard(msgList: List<Msg>, notPopUpForNoChatCard: Boolean) {
        for (msg in msgList) {
            // The passed Msg objects are changed in place before each one is sent again.
            msg.status = MsgStatus.SUCCESS
            msg.notPopUpForNoChatCard = notPopUpForNoChatCard
            // The failure callback is empty, so a failed resend triggers no lookup and no event.
            viewModel?.sendMsg(msg, true, {
                // One chat-card lookup is launched per resent message, in lifecycleScope, so it
                // stops with the fragment.
                lifecycleScope.launch {
                    try {
                        val imChatCardService = ServiceLocator.getService(IChatCardService::class.java)
                        val res = imChatCardService?.getChatCard(msg.targetUid.toString())
                        if (res != null) {
                            val chatCard = res.chatCard
                            val currentTime = TimeUtil.getCurrentSvrTimeStampMills()
                            // A card counts as usable only with status 2 and an expireTime later
                            // than the current server time. A usable card shows the gift and face
                            // tips and hides the card tip. Any other card shows the card tip. A
                            // null result leaves the tips unchanged.
                            if (chatCard != null && chatCard.status == 2 && chatCard.expireTime > currentTime) {
                                viewModel?.showSendGiftTips(true)
                                viewModel?.showSendFaceTips(true)
                                viewModel?.showSendChatCardTips(false)
                            } else {
                                viewModel?.showSendChatCardTips(true)
                            }
                        }
                    } catch (e: Throwable) {
                        Logger.d(logTag, "getChatCard failed: $e")
                    }
                }
                val hiido = ServiceLocator.getService(IHiido::class.java)
                // This event is sent right away, before the chat-card lookup launched above has
                // finished.
                hiido?.sendEvent("54001", "0003", "", "1")
            }, { })
        }
    }

}
