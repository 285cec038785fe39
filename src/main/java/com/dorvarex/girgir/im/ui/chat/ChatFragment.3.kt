package com.dorvarex.girgir.im.ui.chat

import account.AccountManager
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import cache.CacheManager
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.MarqueeTextView
import com.dorvarex.girgir.framework.widget.dialog.LoadingDialogV2Utils
import com.dorvarex.girgir.game.GameEntrance
import com.dorvarex.girgir.game.IGameService
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.entity.info.ImUserCallbackInfoConfig
import com.dorvarex.girgir.im.data.event.IncomeTipsClickEvent
import com.dorvarex.girgir.im.data.event.VoucherExchangeClickEvent
import com.dorvarex.girgir.im.data.event.WithdrawMsgClickEvent
import com.dorvarex.girgir.im.data.task.TaskType
import com.dorvarex.girgir.im.event.FlippedChatEvent
import com.dorvarex.girgir.im.event.IMOpenStatusEvent
import com.dorvarex.girgir.im.event.IMSendUserCallbackMsgEvent
import com.dorvarex.girgir.im.event.MissYouClickEvent
import com.dorvarex.girgir.im.event.SweetKissMsgClickEvent
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.chat.keyboard.KeyBoardOutFunctionView
import com.dorvarex.girgir.im.ui.chat.keyboard.NextUnreadView
import com.dorvarex.girgir.im.ui.chat.sweetkiss.SweetKissDialog
import com.dorvarex.girgir.im.ui.dialog.IncomeRulesDialog
import com.dorvarex.girgir.im.ui.dialog.SameGenderIntimateExplainDialog
import events.IntimacyLevelEvent
import events.InviteGuardEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding

class ChatFragment : AbsBaseFragment() {
    private val logTag = "ChatFragment"

    private var viewModel: ChatBusinessViewModel? = null

    private var callbackConfig: ImUserCallbackInfoConfig? = null

    private var job: Job? = null
    private var chatFrom: Int = 0

    @MessageBinding
    fun clickInviteGuardEvent(event: InviteGuardEvent) {
        Logger.i(logTag, "clickInviteGuardEvent")
        clickInviteGuard()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so every fragment in ChatActivity shares this same
        // ChatBusinessViewModel instance.
        viewModel = ViewModelProvider(requireActivity()).get(ChatBusinessViewModel::class.java)
        // Defaults to -1 so a missing source is visible in the log and the hiido event, unlike the
        // SESSION default read below.
        val from = this.activity?.intent?.getIntExtra(ChatActivity.CHAT_FROM_KEY, -1) ?: -1
        Logger.i(logTag, "from source = $from. ")
        // Without the enabled check the activity is finished and onCreate returns before the
        // target uid or any intent flags reach the view model.
        val loginState = BooleanUtil.isTrue(viewModel?.checkFeatureEnabled())
        if (!loginState) {
            Logger.i(logTag, "user not login ${savedInstanceState != null}")
            requireActivity().finish()
            return
        }

        viewModel?.setTargetUid(this.activity?.intent?.getLongExtra(ChatActivity.UID_KEY, 0L) ?: 0L)
        viewModel?.setChatOpen(this.activity?.intent?.getBooleanExtra(ChatActivity.CHAT_OPEN, false) ?: false)
        viewModel?.setGiftReceived(this.activity?.intent?.getBooleanExtra(ChatActivity.GIFT_RECEIVED, false) ?: false)

        this.activity?.intent?.getIntExtra(ChatActivity.CHAT_FROM_KEY, ChatFrom.SESSION.value)?.let{
            setUnreadCount(it)

            // The guard panel starts in its loading state only when the chat was opened from the
            // room dialog.
            viewModel?.setGuardPanelLoading(it == ChatFrom.ROOM_DIALOG.value)

            viewModel?.setSpecialFate(it == ChatFrom.SPECIAL_FATE.value)

        }

        Logger.i(logTag, "ChatFragment onCreate uid:${viewModel?.targetUid} viewModel: $viewModel chatFrom:$chatFrom")
        Logger.i(logTag, "initData")
        viewModel?.initData(chatFrom)

        ServiceLocator.finder.find(IHiido::class.java)?.apply {
            sendEvent("20603", "0001", viewModel?.targetUid.toString(), "", from.toString(), "")
        }
    }

    /**
     * Cleanup decides from the session's state at destroy time. While free messages can still be
     * sent, only this session is removed (DELETE). When flipped chat is open and neither side has
     * sent or received a message, it is removed with DELETEALL. Otherwise the session is kept.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel?.getSession()?.value?.session?.let {
            if (viewModel?.canSendFreeMsg() == true) {
                IMDataRepository.deleteSession(it, TaskType.DELETE)
            } else if (viewModel?.isFlippedChatOpenNow() == true && it.sendMsgNum == 0 && it.recieveMsgNum == 0) {
                IMDataRepository.deleteSession(it, TaskType.DELETEALL)
            }
        }
        ServiceLocator.finder.find(IIMChatService::class.java)?.apply {
            // Observers registered with this fragment as owner are detached so the chat service
            // stops delivering unread counts to it.
            unreadSessionCount?.removeObservers(this@ChatFragment)
        }
        job?.cancel()
        view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.apply {
            // The listener is cleared before the views are removed, so the unread view no longer
            // calls back into this fragment.
            findViewById<NextUnreadView>(R.id.next_unread_view)?.apply {
                setListener(null)
            }
        }?.apply {
            removeAllViews()
        }

        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.apply {
            removeAllViews()
        }

        (this.view as ViewGroup?)?.apply {
            removeAllViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.i(logTag, "onDestroyView")
        view!!.findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).stopScroll()
        cancelAnimator()
    }

    @MessageBinding
    fun onIMOpenEvent(event: IMOpenStatusEvent) {
        Logger.i(logTag, "onIMOpenEvent $event")
        if (event.isOpen) {
            viewModel?.getMsgList()
        }
    }

    @MessageBinding
    fun onIMSendUserCallbackMsgEvent(event: IMSendUserCallbackMsgEvent) {
        val cacheConfig = CacheManager.config.get()
        // The state is stored per account uid and defaults to 0, which shows the dialog.
        val state = cacheConfig?.getInt("USER_CALLBACK_SHOW_NEXT_TIME_STATE_${AccountManager.uid}", 0) ?: 0
        // state 2: the pre-send dialog is skipped and the message is sent directly
        val show = (state != 2)
        Logger.i(logTag, "onIMSendUserCallbackMsgEvent uid:${event.targetUid}, show:${show}, config:${callbackConfig}")
        // Events for any other chat target are ignored, since every open chat receives the same
        // broadcast.
        if (event.targetUid == viewModel?.targetUid) {
            // Without a callback config nothing is sent. Games are fetched again and the user has
            // to trigger the action once more.
            if (null == callbackConfig) {
                ToastUtil.show("召唤玩法信息缺失，请重试...")
                viewModel?.getIMGames()
            } else {
                if (show) {
                    showSendUserCallbackMsgDialog(event.targetUid, event.from)
                } else {
                    sendUserCallbackMsg(event.targetUid)
                }
            }
        }
    }

    @MessageBinding
    fun onIncomeTipsMsgClickEvent(event: IncomeTipsClickEvent) {
        Logger.i(logTag,"onIncomeTipsMsgClickEvent ${event.recordId} ${event.senderUid} ${event.insertTime} ${event.coinNum}")
        // A zero id or time means the income record is incomplete, so no dialog is opened.
        if (event.recordId == 0L || event.senderUid == 0L || event.insertTime == 0L) {
            return
        }

        IncomeRulesDialog().create(event.recordId, event.senderUid, event.insertTime, event.coinNum)?.show(this)
    }

    @MessageBinding
    fun onMissYouMsgClickEvent(event: MissYouClickEvent) {
        Logger.i(logTag,"onMissYouMsgClickEvent ${event.targetUid} ${event.msgUuid}")
        if (event.targetUid != 0L) {
            ChatRepository.missYouClick(event.targetUid) {
                Logger.i("ChatFragment", "missYouClick ${event.msgUuid} result: $it")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ServiceLocator.finder.find(IGameService::class.java)?.apply {
            // VIDEO_CHAT maps to the 1v1 room entrance. Both room sources map to ROOM, and
            // everything else counts as the IM entrance.
            val entrance = when (chatFrom) {
                ChatFrom.VIDEO_CHAT.value -> {
                    GameEntrance.ROOM_1v1
                }
                ChatFrom.ROOM_DIALOG.value, ChatFrom.ROOM.value -> {
                    GameEntrance.ROOM
                }
                else -> {
                    GameEntrance.IM_ENTRANCE
                }
            }

            this.setCurrentEntrance(entrance)
        }
        // Registers 0 when no view model exists.
        ServiceLocator.finder.find(IIMChatService::class.java)?.addCurrentChatUid(viewModel?.targetUid ?: 0L)
    }

    @MessageBinding
    fun onSweetKissMsgClickEvent(event: SweetKissMsgClickEvent) {
        Logger.i(logTag,"onSweetKissMsgClickEvent ${event}")
        SweetKissDialog().withTargetUid(viewModel?.targetUid ?: 0L)?.show(this)
    }

    @MessageBinding
    fun onVoucherExchangeEvent(event: VoucherExchangeClickEvent) {
        Logger.i(logTag,"onVoucherExchangeEvent ${event.uuid}")
        // An empty uuid cannot be exchanged, so no loading dialog is shown for it.
        if (event.uuid.isNotEmpty()) {
            LoadingDialogV2Utils.showLoadingDialog2(context)
            lifecycleScope.launch(Dispatchers.IO) {
                val result = viewModel?.exchangeVideoVoucher(event.uuid)

                // The dialog and toasts must run on the main thread. A null result falls back to
                // the generic failure text.
                withContext(Dispatchers.Main) {
                    LoadingDialogV2Utils.dismissLoadingDialog()
                    if (result != null && result.isSuccess) {
                        ToastUtil.show("兑换成功")
                    } else {
                        ToastUtil.show(result?.desc ?: "兑换失败")
                    }
                }
            }
        }
    }

    @MessageBinding
    fun onWithdrawMsgClickEvent(event: WithdrawMsgClickEvent) {
        Logger.i(logTag,"onWithdrawMsgClickEvent ${event}")
        view!!.findViewById<EmoticonsKeyBoard>(R.id.keyboard).setText(event.content)
    }

    @MessageBinding
    fun openFlippedChatEvent(event: FlippedChatEvent) {
        if (event.isInviteOrOpen) {
            viewModel?.openFlippedChat {
                Logger.i(logTag, "openFlippedChatEvent $event result: $it")
            }
        } else {
            handleFlippedChat("4")
        }
    }

    @MessageBinding
    fun openIntimacyLevelDialog(event: IntimacyLevelEvent) {
        // Opposite gender with a userType other than 2 gets the intimacy level explanation. All
        // other cases get the same-gender dialog, with 0 and an empty avatar as fallbacks.
        if (viewModel?.getCurrentUserInfo()?.gender != viewModel?.getUserLiveData()?.value?.gender &&
            viewModel?.getUserLiveData()?.value?.userType != 2
        ) {
            showIntimacyLevelExplainDialog()
            return
        }
        SameGenderIntimateExplainDialog().setParams(
            (viewModel?.getUserIntimacyData()?.value?.intimacy ?: 0L),
            viewModel?.getUserLiveData()?.value?.avatarUrl ?: "",
            viewModel?.targetUid ?: 0L
        ).show(this)
    }

}
