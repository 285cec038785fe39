package com.dorvarex.girgir.im.ui.chat

import android.content.DialogInterface
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.commonresource.util.NumberFormatUtil
import com.dorvarex.girgir.commonresource.util.ResourceStrings
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.TypefaceUtil
import com.dorvarex.girgir.framework.util.ViewMarginUtil
import com.dorvarex.girgir.framework.widget.MarqueeTextView
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.event.ChatCardEmptyEvent
import com.dorvarex.girgir.im.ui.chat.bean.ChatAlertScrollTextBean
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.chat.keyboard.FirstRecordSendView
import com.dorvarex.girgir.im.ui.chat.keyboard.KeyBoardOutFunctionView
import com.dorvarex.girgir.im.ui.chat.keyboard.NextUnreadView
import com.dorvarex.girgir.im.ui.dialog.ChatLongClickPop
import com.dorvarex.girgir.im.ui.dialog.FreeChatCardEmptyDialog
import com.dorvarex.girgir.im.ui.dialog.IntimateLevelDialog
import com.dorvarex.girgir.im.ui.dialog.UserProfileCardDialog
import com.dorvarex.girgir.profile.api.IUserService
import event.GuardGiftDescEvent
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import kotlin.jvm.internal.Ref

class ChatFragment : AbsBaseFragment() {

    var viewModel: ChatBusinessViewModel? = null
    var isDialogShown = false
    lateinit var longClickPop: ChatLongClickPop

    val logTag = "ChatFragment"

    // 亲密度历史明细
    var intimateLevelDialog: IntimateLevelDialog? = null

    var messages: MutableList<Msg> = ArrayList()

    fun showUserProfileCard(resp: GirgirUser.GetTargetBusinessCardResp?) {
        // A null response or a non-zero code shows nothing.
        if (resp == null || resp.code != 0) return

        // Without intimacy data the card shows 0.
        val intimacy = viewModel?.getUserIntimacyData()?.value?.intimacy ?: 0L
        val dialog = UserProfileCardDialog()
        dialog.setData(
            viewModel?.targetUid ?: 0L,
            resp.emotion,
            resp.wechat,
            intimacy,
            viewModel?.getUserLiveData()?.value?.nickname ?: "",
            resp.explanation,
            resp.totalIntimacy,
            resp.unlock
        ).show(requireContext())
    }

    //防骗提示滚动
    private fun scrollAntiFraudTips(tipsList: List<String>, scrollCount: Ref.IntRef, chatAlertScrollText: ChatAlertScrollTextBean, antiFraudTipsShowTimes: Ref.IntRef) {
        // The tip only rotates when there is more than one, so a single tip stays fixed. After
        // scrollCount passes, the shown-times counter advances and wraps by modulo. For example,
        // with 3 tips the indexes run 1, 2, 0, 1 and so on.
        val endIndex = tipsList.size
        if (endIndex > 1) {
            scrollCount.element = scrollCount.element + 1
            if (scrollCount.element == chatAlertScrollText.scrollCount) {
                antiFraudTipsShowTimes.element = antiFraudTipsShowTimes.element + 1
                // The scroll counter resets here so the next tip also waits a full scrollCount
                // passes.
                scrollCount.element = 0

                requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).stopScroll()
                requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips)
                        .text = Html.fromHtml(tipsList[antiFraudTipsShowTimes.element % endIndex])

                requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).startScroll()
            }
        }
    }

    private fun refreshMessages() {
        refreshWithUid()
        checkFreeVoucher()
    }

    fun showUserIntimacy(realtimeIndtimate: GirgirNotice.UserIntimacy?) {
        realtimeIndtimate?.also {
            //显示亲密度
            view?.findViewById<TextView>(R.id.tv_intimacy_value)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.tv_intimacy_value)?.typeface = TypefaceUtil.getTypeface("DINCond-Black.otf")

            view?.findViewById<TextView>(R.id.tv_intimacy_value)?.text = String.format(ResourceStrings.getString(R.string.chat_intimate_item_value), NumberFormatUtil.format(it.intimacy))
        }
    }

    private fun onFirstSendCountChanged(firstSendCount: Int?) {
        firstSendCount?.also {
            val selfIsMale = viewModel?.getCurrentUserInfo()?.gender == 1
            val firstSendLimit = AppConfigV2.get(AppConfigKey.IM_FEMALE_FIRST_SEND_MSG_TYPE_LIMIT)

            Logger.info(logTag, "count:$it, selfIsMale:$selfIsMale, firstSendLimit: $firstSendLimit")

            // The cover is applied only when the count is used up, the flag from the app config is
            // on, and the current user is not gender 1. A missing user counts as not male.
            if (it <= 0 && !selfIsMale && firstSendLimit) {
                //判断键盘是否打开
                val isOpen = view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.findViewById<LinearLayout>(R.id.ll_input)?.visibility == View.VISIBLE
                // The cover only replaces an input bar that is visible. If the bar is already
                // hidden, nothing changes.
                if (isOpen) {
                    //显示遮盖层，隐藏输入框
                    view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.findViewById<LinearLayout>(R.id.ll_input)?.visibility = View.GONE

                    view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<FirstRecordSendView>(R.id.firstRecordSendView)?.visibility = View.VISIBLE

                    //设置色层
                    view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<LinearLayout>(R.id.ll_keyboard_out_root)?.setBackgroundResource(R.color.bg_26_f1f1f1)

                    //隐藏快捷回复
                    view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.visibleRvQuickReply(false)
                    //外部Bottom间距
                    ViewMarginUtil.setMarginBottom(view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView), DimensionUtil.dp2px(0))

                    //message bottom
                    if (viewModel?.getUserLiveData()?.value?.userType == 2) {
                        // Users of type 2 keep a 200dp bottom margin on the chat list. All other
                        // users get none.
                        ViewMarginUtil.setMarginBottom(view?.findViewById<ChatRecyclerView>(R.id.rv_chat), DimensionUtil.dp2px(200))
                    } else {
                        ViewMarginUtil.setMarginBottom(view?.findViewById<ChatRecyclerView>(R.id.rv_chat), 0f) //设置消息列表底部间距
                    } //设置消息列表底部间距
                }
            } else {
                //判断键盘是否打开
                val isOpen = view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.findViewById<LinearLayout>(R.id.ll_input)?.visibility == View.VISIBLE
                // The toolbar and quick replies are restored only while the input bar is hidden.
                // The quick-reply icon below is updated in both cases.
                if (!isOpen) { //键盘没有打开则显示工具栏、显示快捷回复， 否则只处理快捷回复Icon就行了
                    //隐藏遮盖层
                    view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<FirstRecordSendView>(R.id.firstRecordSendView)?.visibility = View.GONE

                    //设置色层
                    view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<LinearLayout>(R.id.ll_keyboard_out_root)?.setBackgroundResource(R.color.transparent)
                    //显示快捷回复
                    view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.visibleRvQuickReply(true)


                    view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.findViewById<LinearLayout>(R.id.ll_input)?.visibility = View.VISIBLE //显示键盘
                    //外部Bottom间距
                    ViewMarginUtil.setMarginBottom(view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView), DimensionUtil.dp2px(114))

                    //message bottom
                    if (requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView).findViewById<RecyclerView>(R.id.rv_quick_reply).visibility == View.VISIBLE) {
                        ViewMarginUtil.setMarginBottom(view?.findViewById<ChatRecyclerView>(R.id.rv_chat), DimensionUtil.dp2px(60))
                    } else {
                        ViewMarginUtil.setMarginBottom(view?.findViewById<ChatRecyclerView>(R.id.rv_chat), 0f) //设置消息列表底部间距
                    } //设置消息列表底部间距
                }
                // requireView throws if the fragment has no view, unlike the view?. calls above.
                requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView).visibleQuickReplyIcon() //是否显示快捷回复
            }
        }
    }

    private fun hideControlsForSystemUser(sessionWithUsers: SessionWithUsers) {
        //系统消息用户隐藏不需要的控件
        if (sessionWithUsers.user?.userType == 2) {
            // Users of type 2 lose the menu, the anti-fraud bar, the intimacy row and the
            // keyboard.
            requireView().findViewById<ImageView>(R.id.iv_chat_menu).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_anti_and_progress).visibility = View.GONE
            view?.findViewById<RelativeLayout>(R.id.rl_intimacy)?.let { BooleanUtil.hide(it) }
            view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.hideKeyboard() //关闭键盘
        }
    }

    private fun showNextUnreadGift(unreadMsg: ChatBusinessViewModel.LatestUnReceiveMsg?) {
        Logger.info(logTag, "getLatestUnReceivedGift: $unreadMsg")
        // Data is passed on only with a non-zero uid and a non-empty avatar URL. Otherwise the
        // next-unread view is left as it was.
        unreadMsg?.takeIf { it.uid != 0L && !TextUtils.isEmpty(it.avatarUrl) }?.apply {
            this@ChatFragment.view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<NextUnreadView>(R.id.next_unread_view)?.setUnreadGiftMsgData(NextUnreadView.UnReadGiftData(uid, avatarUrl))
        }
    }

    //点击头像跳转到用户资料页
    fun openUserProfile(view: View) {
        ServiceLocator.getService(IUserService::class.java)?.apply {
            // If IUserService is not registered, no profile opens. A missing viewModel passes uid
            // 0.
            openProfile(viewModel?.targetUid ?: 0L, null, "3", null, null, null, this@ChatFragment.requireActivity())
        }
    }

    @MessageBinding(scheduler = 0)
    fun chatCardEmptyEvent(event: ChatCardEmptyEvent) {
        val activity = activity ?: return

        //只获取当前会话发送的消息
        val targetUid = event.msg.recieveUid
        // Events for other conversations are dropped. With no viewModel the comparison fails, so
        // every event is ignored.
        if (targetUid != viewModel?.targetUid) {
            return
        }
        if (IMDataRepository.canReadTypeArray.contains(event.msg.msgType)) {
            // All three of msgId, uuid and insertTime must match, so a message is only handled
            // when this exact entry is in the adapter's current snapshot.
            val index = adapter.snapshot().items.indexOfFirst {
                (it as MsgWithUser).msg.msgId == event.msg.msgId &&
                        it.msg.uuid == event.msg.uuid &&
                        it.msg.insertTime == event.msg.insertTime
            }
            if (index > -1) {
                // Only the first matching message opens the dialog. Later ones are just queued in
                // messages while the dialog is pending.
                if (messages.isEmpty()) {
                    FreeChatCardEmptyDialog
                            .newInstance("2", event.content, event.bean.buttonToast)
                            .apply {
                                onResend {
                                    // The list is copied before clearing, so refreshMsgList still
                                    // receives the entries that were queued.
                                    val list = getMsgList().toList()
                                    getMsgList().clear()
                                    Logger.info(logTag, "toResend list.size:" + list.size)
                                    refreshMsgList(list, true)
                                }
                                onNoCardToast {
                                    showNoChatCardToast(event.bean)
                                }
                                onDismissListener = DialogInterface.OnDismissListener {
                                    onDialogDismissClearMsgs(it)
                                }
                            }.show(activity)
                }
                // The message is queued whether or not the dialog was just shown, so the first
                // message is also part of the batch.
                messages.add(event.msg)
            }
        }
    }

    @MessageBinding
    fun clickGuardGiftDescEvent(event: GuardGiftDescEvent) {
        Logger.info(logTag, "clickGuardGiftDescEvent ${event.uid}")
        // Clicks that belong to another user's guard gift are ignored.
        if (event.uid == viewModel?.targetUid) {
            clickGuard(false)
        }
    }
}
