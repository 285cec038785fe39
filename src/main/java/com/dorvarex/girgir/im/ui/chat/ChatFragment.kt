/*
 * Runs a one-to-one chat screen: a paged message list, an input keyboard with tool rows beneath
 * it, and the banners, tips and dialogs around them. ChatFragment takes its state from a
 * ChatBusinessViewModel shared with the host activity and set up in onCreate from the intent
 * extras. initViews builds the list and keyboard, and initObservers then connects LiveData, paging
 * load states and layout changes to handlers that update the views. Bus events arrive through the
 * @MessageBinding methods, and most user actions pass through the view model's relation or
 * flipped-chat checks before anything is sent. InviteGuardCallback passes an invite-dialog answer
 * back to the fragment through a weak reference.
 */
package com.dorvarex.girgir.im.ui.chat

import account.AccountManager
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import cache.CacheManager
import com.dorvarex.girgir.commonresource.mediapreview.MediaEntry
import com.dorvarex.girgir.commonresource.mediapreview.PreviewActivity
import com.dorvarex.girgir.commonresource.util.NumberFormatUtil
import com.dorvarex.girgir.commonresource.util.ResourceStrings
import com.dorvarex.girgir.commonresource.widget.ConfessionGiftScrollBar
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.kt.isConnected
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.TypefaceUtil
import com.dorvarex.girgir.framework.util.ViewMarginUtil
import com.dorvarex.girgir.framework.util.isTrue
import com.dorvarex.girgir.framework.util.setVisible
import com.dorvarex.girgir.framework.widget.MarqueeTextView
import com.dorvarex.girgir.framework.widget.adapters.LinearLayoutManagerWrapper
import com.dorvarex.girgir.framework.widget.banner.ConvenientBanner
import com.dorvarex.girgir.framework.widget.dialog.dismissLoadingDialog2
import com.dorvarex.girgir.framework.widget.dialog.showLoadingDialog2
import com.dorvarex.girgir.framework.widget.image.CircleImageView
import com.dorvarex.girgir.framework.widget.paging.adapter.DifferData
import com.dorvarex.girgir.framework.widget.paging.adapter.PagingAdapter
import com.dorvarex.girgir.framework.widget.paging.simple.SimplePagingAdapter
import com.dorvarex.girgir.framework.widget.setOnClick
import com.dorvarex.girgir.framework.widget.setOnSingleClickListener
import com.dorvarex.girgir.game.GameEntrance
import com.dorvarex.girgir.game.GameType
import com.dorvarex.girgir.game.IGame
import com.dorvarex.girgir.game.IGameService
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.config.VipPrivilegeSwitch
import com.dorvarex.girgir.im.data.ChatRepository
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.data.entity.ImageInfo
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.MsgType
import com.dorvarex.girgir.im.data.entity.NoChatCardToastBean
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.dorvarex.girgir.im.data.entity.TextInfo
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.data.entity.VideoInfo
import com.dorvarex.girgir.im.data.entity.info.IMGameData
import com.dorvarex.girgir.im.data.entity.info.ImUserCallbackInfoConfig
import com.dorvarex.girgir.im.data.event.ChatCardEmptyEvent
import com.dorvarex.girgir.im.data.event.HideKeyBoardEvent
import com.dorvarex.girgir.im.data.event.IMQueryFreeMsgNumEvent
import com.dorvarex.girgir.im.data.event.IncomeTipsClickEvent
import com.dorvarex.girgir.im.data.event.ShowWebViewDialogEvent
import com.dorvarex.girgir.im.data.event.VoucherExchangeClickEvent
import com.dorvarex.girgir.im.data.event.WithdrawMsgClickEvent
import com.dorvarex.girgir.im.data.task.TaskType
import com.dorvarex.girgir.im.event.FlippedChatEvent
import com.dorvarex.girgir.im.event.IMOpenStatusEvent
import com.dorvarex.girgir.im.event.IMSendUserCallbackMsgEvent
import com.dorvarex.girgir.im.event.MissYouClickEvent
import com.dorvarex.girgir.im.event.ShowGiftBarEvent
import com.dorvarex.girgir.im.event.SpanVideoChatEvent
import com.dorvarex.girgir.im.event.SweetKissMsgClickEvent
import com.dorvarex.girgir.im.impl.InvisibleManager
import com.dorvarex.girgir.im.ui.audio.QuickReplyView
import com.dorvarex.girgir.im.ui.chat.bean.ChatAlertScrollTextBean
import com.dorvarex.girgir.im.ui.chat.keyboard.DynamicView
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsEditText
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.chat.keyboard.FirstRecordSendView
import com.dorvarex.girgir.im.ui.chat.keyboard.KeyBoardOutFunctionView
import com.dorvarex.girgir.im.ui.chat.keyboard.NextUnreadView
import com.dorvarex.girgir.im.ui.chat.keyboard.record.FirstRecordView
import com.dorvarex.girgir.im.ui.chat.keyboard.record.VoiceRecordHelper
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.dialog.TemplatePreviewSendDialog
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.quick.TopicQuickReplyDialog
import com.dorvarex.girgir.im.ui.chat.sweetkiss.SweetKissDialog
import com.dorvarex.girgir.im.ui.dialog.ChatLongClickPop
import com.dorvarex.girgir.im.ui.dialog.FreeChatCardEmptyDialog
import com.dorvarex.girgir.im.ui.dialog.GuardInfoDialog
import com.dorvarex.girgir.im.ui.dialog.IncomeRulesDialog
import com.dorvarex.girgir.im.ui.dialog.IntimateChatDialog
import com.dorvarex.girgir.im.ui.dialog.IntimateLevelDialog
import com.dorvarex.girgir.im.ui.dialog.InviteGuardDialog
import com.dorvarex.girgir.im.ui.dialog.LoversRewardDialog
import com.dorvarex.girgir.im.ui.dialog.MutualGuardStateDialog
import com.dorvarex.girgir.im.ui.dialog.NewInviteGuardDialog
import com.dorvarex.girgir.im.ui.dialog.SameGenderIntimateExplainDialog
import com.dorvarex.girgir.im.ui.dialog.SendUserCallbackMsgDialog
import com.dorvarex.girgir.im.ui.dialog.UserProfileCardDialog
import com.dorvarex.girgir.im.ui.widget.ChatBackgroundView
import com.dorvarex.girgir.im.ui.widget.ChatFreeVideoTipsView
import com.dorvarex.girgir.im.ui.widget.GuardEntranceView
import com.dorvarex.girgir.im.util.TopicUtil
import com.dorvarex.girgir.im.util.span.ImTipMessages
import com.dorvarex.girgir.service.request.RequestResult
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.profile.api.UserVipLevel
import com.dorvarex.girgir.revenue.api.charge.IPaySource
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogTab
import com.dorvarex.girgir.schemalaunch.IUriService
import com.dorvarex.girgir.service.IRPCService
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.VideoChatFrom
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirUser
import com.norvino.voicegroup.api.IGroupNavigationService
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import com.yy.hiidostatis.defs.obj.Property
import com.yy.imagepicker.image.bean.ImageItem
import event.GuardGiftDescEvent
import events.IntimacyDialogEvent
import events.IntimacyLevelEvent
import events.InviteGuardEvent
import events.OpenCardEvent
import executor.TaskExecutor
import gender.GenderHelper
import guard.GuardGiftEvent
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.ﵔ
import kotlinx.coroutines.flow.ￗ
import kotlinx.coroutines.launch
import kotlinx.coroutines.ufede
import kotlinx.coroutines.withContext
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.util.BasicConfig
import tv.athena.util.NetworkUtils
import tv.athena.util.ufc9a_2
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.framework.widget.banner.CBViewHolderCreator
import com.dorvarex.girgir.home.api.IHomeService
import com.yy.spf.proto.nano.SpfMission
import consume.ConsumeAndUseResponse
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import tv.athena.core.sly.Sly

class ChatFragment : AbsBaseFragment() {

    /**
     * Returned by getTags and used as the log tag throughout; getLogTag exposes it under its own
     * JVM name.
     */
    val logTag = "ChatFragment"

    /**
     * One-shot flag. onPagingDataChanged and onUserCardMsg each clear it before they post a
     * delayed refresh, so setting it once gives at most one refresh.
     */
    var isAutoScroll = false

    /**
     * Entry source, stored by setUnreadCount from the CHAT_FROM_KEY extra in onCreate before
     * initData receives it. It also chooses the game entrance in onResume and the dynamic-view
     * mode in initKeyboardOutView. It stays 0 until onCreate runs.
     */
    var chatFrom: Int = 0

    /**
     * Obtained in onCreate through ViewModelProvider(requireActivity()), so it is the activity's
     * instance: every fragment asking the same way shares it, and its LiveData values outlive this
     * fragment's view.
     */
    var viewModel: ChatBusinessViewModel? = null

    /**
     * Flipped-chat background drawable, picked once at random and then reused, so repeated
     * flipped-chat updates on this fragment keep the same picture; 0 means none has been picked
     * yet.
     */
    private var intimateBackgroundRes = 0

    /**
     * Countdown coroutine for the flipped chat's last day. It is cancelled before a new one starts
     * and again in onDestroy, so at most one runs.
     */
    var job: Job? = null

    lateinit var lazyDelegate: Lazy<*>

    /**
     * Calls checkFreeVideoVoucher when the newest row is not the last visible one. With 20 rows, a
     * last visible position of 19 does nothing, while a last visible position of 17 triggers the
     * check.
     */
    fun checkLastVisiblePosition() {
        val rvChat = view?.findViewById<ChatRecyclerView>(R.id.rv_chat) ?: return
        val layoutManager = rvChat.layoutManager
        val lastPos = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        // The size comes from the paging adapter's snapshot, so it counts only the rows the
        // adapter currently holds.
        val msgCount = getAdapter()?.snapshot()?.size!!
        Logger.debug(logTag, "checkFreeVoucher lastPos:$lastPos msgCount:$msgCount")
        if (lastPos != msgCount - 1) {
            viewModel?.checkFreeVideoVoucher()
        }
    }

    /**
     * A null or empty URL leaves the background as it is. Otherwise the URL is offered at guard
     * priority, and ChatBackgroundView weighs it against the other priorities it holds.
     */
    fun applyGuardBackground(url: String?) {
        if (url.isNullOrEmpty()) return
        view?.findViewById<ChatBackgroundView>(R.id.cbv_background)!!
            .setBackgroundPriority(url, 0, ChatBackgroundView.BackgroundPriority.GUARD_PRIORITY.type)
    }

    /**
     * A count of 0 hides the badge. Any other value shows it, capped at two digits: 5 shows "5"
     * and 120 shows "99+".
     */
    fun updateUnreadCount(count: Int?) {
        view?.findViewById<TextView>(R.id.tv_msg_num)?.visibility = if (count == 0) View.GONE else View.VISIBLE
        view?.findViewById<TextView>(R.id.tv_msg_num)?.text = if (count!! > 99) "99+" else count.toString()
    }

    /**
     * Hands a new paging snapshot to the adapter, then lays the live values over it. The message
     * held in the latest-message LiveData is added, and only when that exists is the
     * unreceived-message update applied too. Without the latest message, the page data is shown as
     * submitted.
     */
    fun onPagingDataChanged(list: PagingData<DifferData>) {
        Logger.info(logTag, "paging data = $list.")
        getAdapter()?.submitData(lifecycleScope, list)
        viewModel?.getLatestMsgLiveData()?.value?.let {
            getAdapter()?.addMsg(it)
            viewModel?.getUnreceivedMsgLiveData()?.value?.let {
                getAdapter()?.updateMsg(it)
            }
        }

        // The flag is cleared before posting, so one request leads to a single refreshMessages
        // call 500 ms later, which reloads the list and schedules the voucher check.
        if (isAutoScroll) {
            isAutoScroll = false
            view?.findViewById<ChatRecyclerView>(R.id.rv_chat)!!.postDelayed({ refreshMessages() }, 500)
        }
        Logger.info(logTag, "getMsgList setData. adapter size = ${getAdapter()?.itemCount}}")
    }

    /**
     * Shows the target's profile card as the newest row. If the last row is already a USERCARD
     * message, its user is replaced in place and the list redrawn, so repeated card data never
     * stacks a second card. Otherwise the card is appended and any pending unreceived update is
     * reapplied. A null message does nothing.
     */
    fun onUserCardMsg(msg: MsgWithUser?) {
        msg ?: return

        if (getAdapter()!!.itemCount > 0) {
            val lastObj = getAdapter()?.getData(getAdapter()?.itemCount!! - 1)
            if (lastObj != null) {
                if (lastObj is MsgWithUser && lastObj.msg.msgType == MsgType.USERCARD) {
                    lastObj.user = msg.user
                    getAdapter()?.notifyDataSetChanged()
                } else {
                    getAdapter()?.addMsg(msg)
                    viewModel?.getUnreceivedMsgLiveData()?.value?.let {
                        getAdapter()?.updateMsg(it)
                    }
                }
                // The voucher check runs only when the list already had a non-null last row; a
                // list that was empty just gets the card appended.
                checkFreeVoucher()
            }
        } else {
            getAdapter()?.addMsg(msg)
            viewModel?.getUnreceivedMsgLiveData()?.value?.let {
                getAdapter()?.updateMsg(it)
            }
        }
        // Same one-shot pattern as onPagingDataChanged, here with a 300 ms delay before
        // onRefreshRequested.
        if (isAutoScroll) {
            isAutoScroll = false
            view?.findViewById<ChatRecyclerView>(R.id.rv_chat)!!
                .postDelayed({ onRefreshRequested() }, 300)
        }
        Logger.info(logTag, "getMsgList userCardMsgData = ${getAdapter()?.itemCount}}")
    }

    /**
     * Any touch on the list performs a click on it and collapses the keyboard panels. Returning
     * false leaves the event unconsumed, so the RecyclerView still scrolls as usual.
     */
    fun onRecyclerTouch(v: View?, event: MotionEvent?): Boolean {
        view?.findViewById<ChatRecyclerView>(R.id.rv_chat)?.performClick()
        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.reset()
        return false
    }

    /**
     * true opens the confession gift bar only when it is not already visible; false hides it; true
     * while it is already visible does nothing.
     */
    fun onGiftBarVisibility(show: Boolean?) {
        if(show!!&&view?.findViewById<ConfessionGiftScrollBar>(R.id.im_confession_gift_bar)!!.visibility != View.VISIBLE){
            initConfessionGiftBar()
        } else {
            if (!show.isTrue()) {
                view?.findViewById<ConfessionGiftScrollBar>(R.id.im_confession_gift_bar)!!.hideSelf()
            }
        }
    }

    /**
     * Checks connectivity through NetworkUtils, then opens and reports the tapped banner entry. A
     * missing jumpUrl becomes an empty string for both calls.
     */
    fun onActivityClick(items: List<GirgirLiveplay.GameplayAndActivityDetail?>, position: Int) {
        if (!NetworkUtils.ﯠ(ufc9a_2.ﶻ())) {
            ToastUtil.show(com.dorvarex.girgir.commonresource.R.string.network_error)
            return
        }
        val item = items[position]
        handleJumpUrl(item?.jumpUrl ?: "")
        ServiceLocator.instance.getService(IHiido::class.java)?.sendEvent("20701", "0039", items[position]?.jumpUrl ?: "")
    }

    /**
     * REFRESH_AFTER_TO_HOME is read when the value arrives and passed into the coroutine, which
     * asks IHomeService to navigate home with it; false does nothing.
     */
    fun onHomeRefresh(refresh: Boolean?) {
        if (refresh!!) {
            val refreshFlag = AppConfigV2.instance.getBoolean(AppConfigKey.REFRESH_AFTER_TO_HOME)
            lifecycleScope.launch {
                onHomeRefreshTask(refreshFlag)
            }
        }
    }

    /**
     * Only true shows the entry and binds its click to the flipped-chat dialog; false leaves the
     * view as it was.
     */
    fun onIntimateChatVisible(visible: Boolean?) {
        if (visible!!) {
            view?.findViewById<ImageView>(R.id.tv_intimate_chat)?.setVisible()
            view?.findViewById<ImageView>(R.id.tv_intimate_chat)?.setOnClick {
                showFlippedChatDialog()
            }
        }
    }

    /**
     * Applies the flipped-chat state against the server time from IUserService. While endTime is
     * later than now, it sets the flipped-chat background, may start its SVGA effect and arms a
     * countdown for the last day. Otherwise it restores the default background at flipped-chat
     * priority and stops the effect. An endTime strictly earlier than now also calls
     * onFlippedChatExpired.
     */
    fun onFlippedChatChanged(flippedChat: FindYouPrivilege.FlippedChat?) {
        val iUserService = ServiceLocator.instance.getService(IUserService::class.java)!!
        val nowTime = iUserService.getNowTime()
        if ((flippedChat?.endTime ?: 0) > nowTime) {
            val countDownTime = Ref.LongRef()
            countDownTime.element = flippedChat?.endTime!! - nowTime
            // Count down only when less than one day is left
            if (countDownTime.element < 1000 * 60 * 60 * 24) {
                // Example: 3,600,000 ms (one hour) left is under 86,400,000, so the job waits an
                // hour and then calls this method again with the view model's current value, which
                // by then takes the ended branch. launchWhenResumed holds the coroutine while the
                // view is not resumed, so the callback can arrive after the next resume.
                job?.cancel()
                job = viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                    flippedChatCountdown(countDownTime)
                }
            }

            if (intimateBackgroundRes == 0) {
                val arrayRes = intArrayOf(R.drawable.bg_im_intimate_chat1, R.drawable.bg_im_intimate_chat2, R.drawable.bg_im_intimate_chat3)
                // Random.nextInt(3) returns 0, 1 or 2, one index into the three drawables.
                intimateBackgroundRes = arrayRes[Random.nextInt(3)]
            }
            val shouldAnim = view?.findViewById<ChatBackgroundView>(R.id.cbv_background)!!
                .setBackgroundPriority(null, intimateBackgroundRes, ChatBackgroundView.BackgroundPriority.FLIPPED_CHAT_PRIORITY.type)
            // The effect starts only when setBackgroundPriority returns true. The parse callback
            // checks isAdded because it can arrive after the fragment has been removed.
            if (shouldAnim) {
                view?.findViewById<SVGAImageView>(R.id.svga_intimate)!!.visibility = View.VISIBLE
                val svgaParser = SVGAParser(context)
                svgaParser.虜("im_intimate.svga", object : SVGAParser.ParseCompletion {
                    override fun onError() {
                        Logger.info(logTag, "showSVGA fail")
                    }

                    override fun onComplete(videoItem: SVGAVideoEntity) {
                        if (!isAdded) return
                        view?.findViewById<SVGAImageView>(R.id.svga_intimate)!!.setVideoItem(videoItem)
                        view?.findViewById<SVGAImageView>(R.id.svga_intimate)!!.startAnimation()
                    }
                })
            }
        } else {
            view?.findViewById<ChatBackgroundView>(R.id.cbv_background)!!
                .setDefaultBackground(ChatBackgroundView.BackgroundPriority.FLIPPED_CHAT_PRIORITY.type)
            view?.findViewById<SVGAImageView>(R.id.svga_intimate)!!.stopAnimation()
            view?.findViewById<SVGAImageView>(R.id.svga_intimate)!!.visibility = View.GONE
        }
        // An endTime exactly equal to nowTime matches neither this test nor the active branch's
        // test, so it only resets the background.
        if (flippedChat!=null&& flippedChat.endTime < nowTime) {
            viewModel?.onFlippedChatExpired()
        }
    }

    /**
     * Shows the couples-unlock reward dialog once per notice, then writes null back to the shared
     * LiveData. The observer then receives null, which stops at the cast != null check, so a
     * re-attached observer does not show the same notice again. Type 4 notices are dropped when
     * SHOW_USER_CARD is off.
     */
    fun onUnLockCouplesCast(cast: GirgirNotice.UnLockCouplesPUniCast?) {
        Logger.info(logTag, "unLockCouplesPUniCastData $cast")
        if (cast != null) {
            if (cast?.type == 4) {
                val isOpenCard = AppConfigV2.instance.getBoolean(AppConfigKey.SHOW_USER_CARD).isTrue()
                if (!isOpenCard) {
                    Logger.info(logTag, "unLockCouplesPUniCastData 名片解锁如果没开的话，不展示弹窗")
                    viewModel?.unlockCouplesLiveData?.value = null
                    return
                }
            }
            // Product flavour check; both values are fixed at build time
            if("youai" == "tcqianshou"){
                viewModel?.unlockCouplesLiveData?.value = null
                return
            }
            // The avatar falls back to an empty string while the target user has not loaded.
            LoversRewardDialog().setData(cast, viewModel?.userLiveData?.value?.avatarUrl
                    ?: "").show(requireActivity())
            viewModel?.unlockCouplesLiveData?.value = null
        }
    }

    /**
     * Renders the target in the title bar: nickname, one text colour when vipLevelInfo is present
     * and another when it is not, and the avatar. userType 2 hides the menu, the progress row and
     * the tool row, zeroes the list margin and closes the keyboard. Any other type shows the tool
     * row again. A null user changes nothing.
     */
    fun onUserUpdated(user: User?) {
        user?.let {
            Logger.info(logTag, "update user type:" + it.userType)
            view?.findViewById<TextView>(R.id.tv_title)!!.text = it?.nickname
            view?.findViewById<TextView>(R.id.tv_title)!!.setTextColor(ContextCompat.getColor(ufc9a_2.ﶻ(), if (it?.vipLevelInfo != null) R.color.text_76_ff3434 else R.color.text_0_1d1d1d))
            GlideUtilsKt.loadImage(view?.findViewById<CircleImageView>(R.id.civ_target), it?.avatarUrl)
            if (it.userType == 2) {
                view?.findViewById<ImageView>(R.id.iv_chat_menu)!!.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.ll_anti_and_progress)!!.visibility = View.GONE
                view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)!!.visibility = View.GONE
                ViewMarginUtil.setMargin(view?.findViewById<ChatRecyclerView>(R.id.rv_chat), 0f)
                view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.hideKeyboard()
            } else {
                view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Follows whether the keyboard is up, as set by updateLayoutForKeyboard; updateInputHint
     * clears the hint while it is true.
     */
    var isDialogShown = false

    lateinit var longClickPop: ChatLongClickPop

    // 亲密度历史明细
    var intimateLevelDialog: IntimateLevelDialog? = null

    /**
     * Messages reported by ChatCardEmptyEvent for this chat, held for resending. Only the first
     * one added to an empty list opens the dialog. The list is cleared on resend, on dialog
     * dismiss and after a card purchase, whatever its result.
     */
    var messages: MutableList<Msg> = ArrayList()

    fun showUserProfileCard(resp: GirgirUser.GetTargetBusinessCardResp?) {
        // Null responses and non-zero codes are ignored. Intimacy defaults to 0 while it has not
        // loaded.
        if (resp == null || resp.code != 0) return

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
        // Counts finished scrolls and swaps the text every chatAlertScrollText.scrollCount
        // scrolls, wrapping by modulo. With 3 tips and scrollCount 2, every second finish advances
        // the text, and a show count of 4 displays tipsList[4 % 3] = tipsList[1]. A single tip
        // never changes. The marquee is stopped before the text changes and restarted afterwards.
        val endIndex = tipsList.size
        if (endIndex > 1) {
            scrollCount.element = scrollCount.element + 1
            if (scrollCount.element == chatAlertScrollText.scrollCount) {
                antiFraudTipsShowTimes.element = antiFraudTipsShowTimes.element + 1
                scrollCount.element = 0

                requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).stopScroll()
                requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips)
                        .text = Html.fromHtml(tipsList[antiFraudTipsShowTimes.element % endIndex])

                requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).startScroll()
            }
        }
    }

    /**
     * Reloads messages, then schedules the voucher check, which itself runs a second later.
     */
    private fun refreshMessages() {
        refreshWithUid()
        checkFreeVoucher()
    }

    /**
     * Null leaves the intimacy label as it is. Otherwise the label becomes visible in the DIN
     * font, showing the value formatted by NumberFormatUtil.
     */
    fun showUserIntimacy(realtimeIndtimate: GirgirNotice.UserIntimacy?) {
        realtimeIndtimate?.also {
            //显示亲密度
            view?.findViewById<TextView>(R.id.tv_intimacy_value)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.tv_intimacy_value)?.typeface = TypefaceUtil.getTypeface("DINCond-Black.otf")

            view?.findViewById<TextView>(R.id.tv_intimacy_value)?.text = String.format(ResourceStrings.getString(R.string.chat_intimate_item_value), NumberFormatUtil.format(it.intimacy))
        }
    }

    /**
     * Switches the bottom area by the number of messages sent in the session. With 0 or fewer, an
     * own gender other than 1 and IM_FEMALE_FIRST_SEND_MSG_TYPE_LIMIT on, an open input row is
     * replaced by the FirstRecordSendView cover. Every other case reopens a closed input row with
     * its quick replies. Null does nothing.
     */
    private fun onFirstSendCountChanged(firstSendCount: Int?) {
        firstSendCount?.also {
            val selfIsMale = viewModel?.getCurrentUserInfo()?.gender == 1
            val firstSendLimit = AppConfigV2.get(AppConfigKey.IM_FEMALE_FIRST_SEND_MSG_TYPE_LIMIT)

            Logger.info(logTag, "count:$it, selfIsMale:$selfIsMale, firstSendLimit: $firstSendLimit")

            if (it <= 0 && !selfIsMale && firstSendLimit) {
                //判断键盘是否打开
                val isOpen = view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.findViewById<LinearLayout>(R.id.ll_input)?.visibility == View.VISIBLE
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
                        // System users (userType 2) keep a 200 dp gap under the list; other users
                        // get none.
                        ViewMarginUtil.setMarginBottom(view?.findViewById<ChatRecyclerView>(R.id.rv_chat), DimensionUtil.dp2px(200))
                    } else {
                        ViewMarginUtil.setMarginBottom(view?.findViewById<ChatRecyclerView>(R.id.rv_chat), 0f) //设置消息列表底部间距
                    } //设置消息列表底部间距
                }
            } else {
                //判断键盘是否打开
                val isOpen = view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.findViewById<LinearLayout>(R.id.ll_input)?.visibility == View.VISIBLE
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
                // This runs whether or not the input row was open.
                requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView).visibleQuickReplyIcon() //是否显示快捷回复
            }
        }
    }

    private fun hideControlsForSystemUser(sessionWithUsers: SessionWithUsers) {
        //系统消息用户隐藏不需要的控件
        if (sessionWithUsers.user?.userType == 2) {
            requireView().findViewById<ImageView>(R.id.iv_chat_menu).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_anti_and_progress).visibility = View.GONE
            view?.findViewById<RelativeLayout>(R.id.rl_intimacy)?.let { BooleanUtil.hide(it) }
            view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.hideKeyboard() //关闭键盘
        }
    }

    private fun showNextUnreadGift(unreadMsg: ChatBusinessViewModel.LatestUnReceiveMsg?) {
        Logger.info(logTag, "getLatestUnReceivedGift: $unreadMsg")
        // Ignored when the value is null, the uid is 0 or avatarUrl is empty.
        unreadMsg?.takeIf { it.uid != 0L && !TextUtils.isEmpty(it.avatarUrl) }?.apply {
            this@ChatFragment.view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<NextUnreadView>(R.id.next_unread_view)?.setUnreadGiftMsgData(NextUnreadView.UnReadGiftData(uid, avatarUrl))
        }
    }

    //点击头像跳转到用户资料页
    fun openUserProfile(view: View) {
        // Opens the target's profile with source "3"; a missing target uid becomes 0.
        ServiceLocator.getService(IUserService::class.java)?.apply {
            openProfile(viewModel?.targetUid ?: 0L, null, "3", null, null, null, this@ChatFragment.requireActivity())
        }
    }

    @MessageBinding(scheduler = 0)
    fun chatCardEmptyEvent(event: ChatCardEmptyEvent) {
        // Collects messages that failed for want of a chat card in this chat. Without an activity,
        // nothing happens. The message must have been sent to this chat's target, be of a type in
        // canReadTypeArray, and be found in the adapter snapshot, matched on msgId, uuid and
        // insertTime together.
        val activity = activity ?: return

        //只获取当前会话发送的消息
        val targetUid = event.msg.recieveUid
        if (targetUid != viewModel?.targetUid) {
            return
        }
        if (IMDataRepository.canReadTypeArray.contains(event.msg.msgType)) {
            val index = adapter.snapshot().items.indexOfFirst {
                (it as MsgWithUser).msg.msgId == event.msg.msgId &&
                        it.msg.uuid == event.msg.uuid &&
                        it.msg.insertTime == event.msg.insertTime
            }
            if (index > -1) {
                // Only the first collected message opens FreeChatCardEmptyDialog; later ones are
                // only added while it is open. Resend copies messages before clearing them, so
                // sending works on the copy and the later dismiss, which also clears messages,
                // cannot empty it. The no-card button buys a card through buyCardAndResend.
                if (messages.isEmpty()) {
                    FreeChatCardEmptyDialog
                            .newInstance("2", event.content, event.bean.buttonToast)
                            .apply {
                                onResend {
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
                // Added after show() returns, so the list holds this message by the time any of
                // the dialog's buttons runs.
                messages.add(event.msg)
            }
        }
    }

    @MessageBinding
    fun clickGuardGiftDescEvent(event: GuardGiftDescEvent) {
        Logger.info(logTag, "clickGuardGiftDescEvent ${event.uid}")
        // Only events for the current target act; false keeps the old-style guard dialog from
        // showing.
        if (event.uid == viewModel?.targetUid) {
            clickGuard(false)
        }
    }

    /**
     * Reply and pop-up content for the user-callback play. While it is null, both callback send
     * paths show a toast and call queryIMGames instead of sending.
     */
    private var callbackConfig: ImUserCallbackInfoConfig? = null

    @MessageBinding
    fun clickInviteGuardEvent(event: InviteGuardEvent) {
        Logger.i(logTag, "clickInviteGuardEvent")
        clickInviteGuard()
    }

    /**
     * Order matters here. The view model is obtained first. A failed checkFeatureEnabled finishes
     * the activity and returns before the target uid is set. chatFrom is stored before initData
     * receives it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(ChatBusinessViewModel::class.java)
        // A missing extra gives -1 here, used only for the log and the report; the chatFrom value
        // below defaults to ChatFrom.SESSION.value instead.
        val from = this.activity?.intent?.getIntExtra(ChatActivity.CHAT_FROM_KEY, -1) ?: -1
        Logger.i(logTag, "from source = $from. ")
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
            // setUnreadCount stores this entry source in chatFrom.
            setUnreadCount(it)

            // ROOM_DIALOG entries start with the guard-panel loading flag on; SPECIAL_FATE entries
            // set the special-fate flag.
            viewModel?.setGuardPanelLoading(it == ChatFrom.ROOM_DIALOG.value)

            viewModel?.setSpecialFate(it == ChatFrom.SPECIAL_FATE.value)

        }

        Logger.i(logTag, "ChatFragment onCreate uid:${viewModel?.targetUid} viewModel: $viewModel chatFrom:$chatFrom")
        Logger.i(logTag, "initData")
        viewModel?.initData(chatFrom)

        ServiceLocator.finder.find(IHiido::class.java)?.apply {
            // The report carries the target uid and the raw from value, -1 when the extra was
            // missing.
            sendEvent("20603", "0001", viewModel?.targetUid.toString(), "", from.toString(), "")
        }
    }

    /**
     * Tears down in this order: the Sly call, the optional session deletion, release of the
     * current-chat mark, cancelling the countdown, then clearing child views.
     */
    override fun onDestroy() {
        super.onDestroy()
        Sly.ﴯ(this)
        viewModel?.getSession()?.value?.session?.let {
            // A session to which free messages can still be sent goes to deleteSession with
            // TaskType.DELETE. Otherwise, an open flipped chat with no message sent and none
            // received goes with DELETEALL. All other sessions stay.
            if (viewModel?.canSendFreeMsg() == true) {
                IMDataRepository.deleteSession(it, TaskType.DELETE)
            } else if (viewModel?.isFlippedChatOpenNow() == true && it.sendMsgNum == 0 && it.recieveMsgNum == 0) {
                IMDataRepository.deleteSession(it, TaskType.DELETEALL)
            }
        }
        ServiceLocator.finder.find(IIMChatService::class.java)?.apply {
            unreadSessionCount?.removeObservers(this@ChatFragment)
            // The chat closes: it is no longer the current one (unless another chat became current meanwhile).
            if (getCurrentChatUid() == viewModel?.targetUid) addCurrentChatUid(0L)
        }
        job?.cancel()
        // The second apply receives the KeyBoardOutFunctionView returned by the first, so
        // removeAllViews acts on that outer view after the unread listener is cleared.
        view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.apply {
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
        // The fragment's view reference is still set while onDestroyView runs, so the marquee can
        // be stopped here before the animator is cancelled.
        view!!.findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).stopScroll()
        cancelAnimator()
    }

    @MessageBinding
    fun onIMOpenEvent(event: IMOpenStatusEvent) {
        Logger.i(logTag, "onIMOpenEvent $event")
        // Messages are reloaded only when the event reports IM as open.
        if (event.isOpen) {
            viewModel?.getMsgList()
        }
    }

    @MessageBinding
    fun onIMSendUserCallbackMsgEvent(event: IMSendUserCallbackMsgEvent) {
        val cacheConfig = CacheManager.getConfig()
        // The per-user cache key USER_CALLBACK_SHOW_NEXT_TIME_STATE_<uid> decides the path. State
        // 2 sends the callback message at once; any other state, 0 when unset, shows the
        // confirmation dialog first. Events for other targets are ignored.
        val state = cacheConfig?.getInt("USER_CALLBACK_SHOW_NEXT_TIME_STATE_${AccountManager.uid}", 0) ?: 0
        // state 2: the pre-send dialog is skipped and the message is sent directly
        val show = (state != 2)
        Logger.i(logTag, "onIMSendUserCallbackMsgEvent uid:${event.targetUid}, show:${show}, config:${callbackConfig}")
        if (event.targetUid == viewModel?.targetUid) {
            if (null == callbackConfig) {
                ToastUtil.show("召唤玩法信息缺失，请重试...")
                viewModel?.queryIMGames()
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
        // A zero recordId, senderUid or insertTime drops the event before any dialog opens;
        // coinNum may be anything.
        if (event.recordId == 0L || event.senderUid == 0L || event.insertTime == 0L) {
            return
        }

        IncomeRulesDialog().create(event.recordId, event.senderUid, event.insertTime, event.coinNum)?.show(this)
    }

    @MessageBinding
    fun onMissYouMsgClickEvent(event: MissYouClickEvent) {
        Logger.i(logTag,"onMissYouMsgClickEvent ${event.targetUid} ${event.msgUuid}")
        // A target of 0 is ignored, and the request's result is only logged.
        if (event.targetUid != 0L) {
            ChatRepository.missYouClick(event.targetUid) {
                Logger.i("ChatFragment", "missYouClick ${event.msgUuid} result: $it")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ServiceLocator.finder.find(IGameService::class.java)?.apply {
            // Maps the entry source to the game entrance: VIDEO_CHAT gives ROOM_1v1, ROOM_DIALOG
            // and ROOM give ROOM, anything else gives IM_ENTRANCE.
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
        // Marks this target as the current chat on every resume; onDestroy clears the mark only if
        // it still points at this target.
        ServiceLocator.finder.find(IIMChatService::class.java)?.addCurrentChatUid(viewModel?.targetUid ?: 0L)
    }

    @MessageBinding
    fun onSweetKissMsgClickEvent(event: SweetKissMsgClickEvent) {
        Logger.i(logTag,"onSweetKissMsgClickEvent ${event}")
        // The dialog receives the target uid, 0 when none is set.
        SweetKissDialog().withTargetUid(viewModel?.targetUid ?: 0L)?.show(this)
    }

    @MessageBinding
    fun onVoucherExchangeEvent(event: VoucherExchangeClickEvent) {
        Logger.i(logTag,"onVoucherExchangeEvent ${event.uuid}")
        // An empty uuid is ignored. The exchange runs on IO. The loading dialog is dismissed and
        // the toast shown on Main, with the server's desc when present and a fixed failure text
        // otherwise.
        if (event.uuid.isNotEmpty()) {
            showLoadingDialog2(context)
            lifecycleScope.launch(Dispatchers.IO) {
                val result = viewModel?.exchangeVideoVoucher(event.uuid)

                withContext(Dispatchers.Main) {
                    dismissLoadingDialog2(context)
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
        // Puts the withdrawn message's text back into the input field.
        view!!.findViewById<EmoticonsKeyBoard>(R.id.keyboard).setText(event.content)
    }

    @MessageBinding
    fun openFlippedChatEvent(event: FlippedChatEvent) {
        // isInviteOrOpen opens the flipped chat through the view model and only logs the result;
        // otherwise an invite is sent with source "4".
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
        // Different genders with a target that is not a system user (userType 2) get the level
        // dialog. Same gender or a system target gets SameGenderIntimateExplainDialog with the
        // intimacy, avatar and target uid.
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

    /**
     * Built on first use, after onCreate has set viewModel. It receives resendMsgForChatCard and
     * checkFreeVoucher as callbacks, and getAdapter and getChatAdapter both return this one
     * instance.
     */
    private val adapter by lazy {
        ChatAdapter(viewModel, this, ::resendMsgForChatCard, ::checkFreeVoucher)
    }

    @MessageBinding
    fun sendGuardGift(event: GuardGiftEvent) {
        Logger.d(logTag, "sendGuardGift ${event.uid}, ${event.guardId}，${event.uidList?.size}")
        // Shows a loading dialog, sends the guard gift, then toasts success or the failure's
        // message. The finally block dismisses the loading dialog whatever the outcome,
        // cancellation included.
        showLoadingDialog2(context)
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
                dismissLoadingDialog2(context)
            }
        }
    }

    @MessageBinding
    fun showGiftBarByMessage(event: ShowGiftBarEvent) {
        // Collapses the keyboard panels first. Only an explicit true opens on the guard tab; null
        // and false use the default tab.
        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.reset()
        showGiftDialog(event.from, if (event.autoNavigateToGuardTab == true) GiftDialogTab.GIFT_DIALOG_TAB_GUARD else null)
    }

    @MessageBinding
    fun spanVideoChatEvent(event: SpanVideoChatEvent) {
        // First-charge events are reported, then a video 1v1 call starts from INVITE_FROM_IM.
        if (BooleanUtil.isTrue(event.firstCharge)) {
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("52002", "0004")
        }
        setVideoChatFromDefault(true)
    }

    fun checkFreeVoucher() {
        Logger.d(logTag, "checkFreeVoucher")
        // Waits 1000 ms after the call, then takes the items between the first and last visible
        // positions from adapter.getItem and passes them to updateFreeVoucher. Nothing is posted
        // while the list view is missing.
        view?.findViewById<ChatRecyclerView>(R.id.rv_chat)?.apply {
            this.postDelayed({
                val currentShowMsg = layoutManager?.let {
                    (it as LinearLayoutManager).run {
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
        // Does nothing without callbackConfig. After the dialog reports a send, refreshUid reloads
        // the messages.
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
        // Registers the keyboard callbacks. Voice, text and photos are sent through
        // showFlippedChatDefault; calls, photo picking and the game home go through
        // checkRelationBeforeAction. VoiceRecordHelper is set up with the own uid and the
        // session's toString, empty when no session is loaded.
        VoiceRecordHelper.getInstance().setup(AccountManager.getUid().toString(), viewModel?.getSession()?.value?.session?.toString() ?: "", requireContext())

        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.addKeyBoardClickListener(object : EmoticonsKeyBoard.IKeyBoardCallback {
            override fun onClickRecord(path: String?, duration: Int) {
                Logger.d(logTag, "onClickRecord $path $duration")
                // Null or empty recording paths are dropped.
                if (!path.isNullOrEmpty()) {
                    viewModel?.showFlippedChatDefault(context) {
                        viewModel?.sendVoice(path, duration)
                    }
                }
            }

            override fun onClickVideoChat() {
                Logger.d(logTag, "onClickVideoChat")
                (ServiceLocator.getService(IHiido::class.java))?.let {
                    // Reports the target's gender and whether free video time exists before the
                    // relation check runs.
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
                // Empty text is ignored. While ll_model is visible, its bottom margin becomes the
                // keyboard's heightIncrement plus 10 dp, keeping it above the keyboard.
                if (!TextUtils.isEmpty(text)) {
                    val keyBoardOutFunctionView = view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)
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
                // Checks the network before the relation check. Afterwards ll_model's margin
                // becomes heightIncrement plus 15 dp, or just 15 dp when the keyboard is missing.
                if (!NetworkUtils.isNetworkAvailable(BasicConfig.getAppContext())) {
                    ToastUtil.showToast(R.string.network_error)
                    return
                }
                viewModel?.checkRelationBeforeAction(context, true) {
                    val height = view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.heightIncrement
                    ViewMarginUtil.setBottomMargin(view?.findViewById<ConstraintLayout?>(R.id.ll_model), (height
                            ?: 0) + DimensionUtil.dp2px(15))
                }
            }

            override fun onClickEmoticons() {
                Logger.d(logTag, "onClickEmoticons")
                // Opening the emoticon panel reloads the messages.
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
                // The cast requires the caller to pass an ArrayList. A topic chosen in the dialog
                // is sent through updateTopic, and the dialog is anchored by parentTopicIndex.
                val dialog = TemplatePreviewSendDialog()
                dialog.setTopics(topic as ArrayList<GirgirNotice.CustomizeImTopicV1>)
                dialog.itemClickListener = { pos, topic ->
                    updateTopic(pos, topic)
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
                // jumpUrl is compared with the GameType values: BAG_SHEAR and DICE start an
                // in-chat game, and anything else is opened as a URL.
                val type = when (jumpUrl) {
                    GameType.BAG_SHEAR.value -> GameType.BAG_SHEAR
                    GameType.DICE.value -> GameType.DICE
                    else -> GameType.UNKNOW
                }
                if (type == GameType.DICE || type == GameType.BAG_SHEAR) {
                    viewModel?.let { vm ->
                        val from = AccountManager.getUid()
                        // This return leaves onGameItemClick itself, so a zero own uid also skips
                        // the report below.
                        if (from == 0L) {
                            Logger.d(logTag, "sender uid is 0, ignored.")
                            return
                        }

                        val to = vm.getTargetUid()
                        ServiceLocator.getService(IGameService::class.java)?.let {
                            // A game message is sent only when startGame returns game info; its id
                            // and result go into IMGameData together with the game type.
                            it.startGame(from, to, type, GameEntrance.IM_ENTRANCE)?.let { gameInfo ->
                                Logger.d(logTag, "ready to send game message. type = $type, toUid = $to.")
                                val msg = Msg(to)
                                msg.imGameData = IMGameData(IGame.fromType(type), gameInfo.id, gameInfo.result)
                                viewModel?.sendMsg(msg, true)
                            }
                        }
                    }
                    //骰子暗号:2，剪刀石头布暗号：3
                    val securityCode = if (type == GameType.DICE) "2" else if (type == GameType.BAG_SHEAR) "3" else ""
                    if (!TextUtils.isEmpty(securityCode)) {
                        (ServiceLocator.getService(IHiido::class.java))?.sendEvent("20701", "0037", securityCode)
                    }

                } else {
                    openGameUrl(jumpUrl)
                }
            }

            override fun onKeyboardShowOrHide(showOrHide: Boolean) {
                // Both showing and hiding reload messages. Only showing updates the layout here;
                // hiding is handled when onFuncViewVisibleToggle receives null.
                refreshWithUid()
                if (showOrHide) {
                    updateLayoutForKeyboard(true)
                }
            }

            override fun onFuncViewVisibleToggle(view: View?) {
                // A non-null panel view counts as the keyboard being shown.
                updateLayoutForKeyboard(view != null)
            }
        })

        ServiceLocator.getService(IUserService::class.java)?.apply {
            // Each update of the own user info refreshes the input hint.
            observeCurrentUserInfo(this@ChatFragment) { userInfo -> onUserInfoLoaded(userInfo) }
        }
    }

    /**
     * Resends held messages. Each one is marked SUCCESS and given the notPopUpForNoChatCard flag
     * before sendMsg. In the third argument's callback, a chat-card query decides the tips: a card
     * with status 2 whose expireTime is after server time shows the gift and face tips and hides
     * the card tip; any other card shows the card tip. A null answer changes nothing, and errors
     * are only logged.
     */
    fun resendMsgForChatCard(msgList: List<Msg>, notPopUpForNoChatCard: Boolean) {
        for (msg in msgList) {
            msg.status = MsgStatus.SUCCESS
            msg.notPopUpForNoChatCard = notPopUpForNoChatCard
            viewModel?.sendMsg(msg, true, {
                lifecycleScope.launch {
                    try {
                        val imChatCardService = ServiceLocator.getService(IChatCardService::class.java)
                        val res = imChatCardService?.getChatCard(msg.targetUid.toString())
                        if (res != null) {
                            val chatCard = res.chatCard
                            val currentTime = TimeUtil.getCurrentSvrTimeStampMills()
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
                // One report is sent for each message resent.
                val hiido = ServiceLocator.getService(IHiido::class.java)
                hiido?.sendEvent("54001", "0003", "", "1")
            }, { })
        }
    }

    /**
     * Sets the chat input hint: cleared while [isDialogShown], otherwise the configured guide
     * for non-male users, or the free / normal send message tips.
     */
    private fun updateInputHint() {
        if (isDialogShown) {
            view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)
                    ?.findViewById<EmoticonsEditText>(R.id.et_chat)?.hint = ""
            view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)
                    ?.findViewById<EmoticonsEditText>(R.id.et_chat)
                    ?.setHintTextColor(Color.parseColor("#bbbbbb"))
        } else {
            viewModel?.let { model ->
                val targetUid = model.targetUid
                // For users who are not male, a configured guide hint returns early, so the
                // free-message tip below is never shown to them.
                if (!GenderHelper.isMale()) {
                    val hintGuide = AppConfigV2.getString(AppConfigKey.FEMALE_CHAT_HINT_GUIDE)
                    if (!hintGuide.isNullOrEmpty()) {
                        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)
                                ?.findViewById<EmoticonsEditText>(R.id.et_chat)?.hint = hintGuide
                        return
                    }
                }
                // The free-message tip shows only while the free message repository reports a free
                // message toward this target.
                if (IMDataRepository.mFreeMessageRepository.hasFreeMsgToUser(targetUid)) {
                    view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)
                            ?.findViewById<EmoticonsEditText>(R.id.et_chat)?.hint =
                            ResourceStrings.getString(R.string.im_free_send_message_tips)
                } else {
                    view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)
                            ?.findViewById<EmoticonsEditText>(R.id.et_chat)?.hint =
                            ResourceStrings.getString(R.string.im_send_message_tips)
                }
            }
        }
    }

    private fun initGuardEntrance(){
        // Invite taps reach clickInviteGuard through resetUi; guard taps reach clickGuard(true)
        // through setChatHiddenDefault.
        view?.findViewById<GuardEntranceView>(R.id.gv_guard)?.apply {
            setClickInviteGuardListen {
                resetUi()
            }
            setClickGuardListen {
                setChatHiddenDefault()
            }
        }
    }

    private fun sendUserCallbackMsg(toUid: Long) {
        // Builds the callback message from callbackConfig with oldVersionContent as text and
        // imBizType 10; without the config nothing is sent.
        callbackConfig?.run {
            val msg = Msg(toUid)
            msg.textInfo = TextInfo(oldVersionContent)
            msg.imBizType = 10
            msg.imUserCallbackInfo = convertToImUserCallbackInfo()
            viewModel?.sendMsg(msg, true)
        }
    }

    /**
     * Scrolls the chat list to the newest message, right away or after [delayMillis].
     */
    private fun scrollToLatest(delayMillis: Long) {
        if (!isAdded) return
        if (delayMillis == 0L) {
            (view?.findViewById<ChatRecyclerView>(R.id.rv_chat)
                ?.layoutManager as LinearLayoutManagerWrapper).scrollToPosition(0)
        } else {
            view?.findViewById<ChatRecyclerView>(R.id.rv_chat)?.postDelayed({
                scrollToLatestMessage()
            }, delayMillis)
        }
    }

    private fun initActivityBanner(activities: List<GirgirLiveplay.GameplayAndActivityDetail>) {
        // Shows the activities banner only when the target user is loaded, the list is non-empty
        // and shouldShowBanner is true; otherwise the container is hidden. onTargetUserChanged
        // calls this again once the user arrives, so activities that came earlier are not lost.
        val size = activities.size
        var currentUser = viewModel?.getUserLiveData()?.value
        if (currentUser == null) {
            Logger.d(logTag, "initActivityBanner on null user, ignored.")
            return
        }
        Logger.d(logTag, "activities items = ${activities.toString()}")
        if (size != 0 && viewModel?.shouldShowBanner().isTrue()) {
            var params = (requireView().findViewById<View>(R.id.im_activities_banner_container)
                .layoutParams as? RelativeLayout.LayoutParams)
            // Gender 0 gets a 105 dp bottom margin and any other value 145 dp; the margin is only
            // set when the container's params are RelativeLayout params.
            val isMale = viewModel?.getCurrentUserInfo()?.gender == 0
            if (isMale) {
                params?.bottomMargin = DimensionUtil.dpToPx(105f)
            } else {
                params?.bottomMargin = DimensionUtil.dpToPx(145f)
            }
            requireView().findViewById<View>(R.id.im_activities_banner_container).requestLayout()
            requireView().findViewById<View>(R.id.im_activities_banner_container).visibility = View.VISIBLE
            // 设置图片资源:pageIndicatorId
            val banner = requireView().findViewById<ConvenientBanner<GirgirLiveplay.GameplayAndActivityDetail>>(
                            R.id.im_activities_banner)
            val resId = intArrayOf(R.drawable.bg_im_banner_indicator_un_sel,
                    R.drawable.bg_im_banner_indicator_sel)
            // Each page is built by getCBViewHolderCreator, and pages turn every 5000 ms.
            banner.setPages({ getCBViewHolderCreator() }, activities)
                    .setPageIndicator(resId, DimensionUtil.dpToPx(2f))
                    .startTurning(5000) //设置自动切换（同时设置了切换时间间隔）
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
            banner.setOnItemClickListener {
                onActivityClick(activities, it)
            }
            // A single page neither turns nor loops, and shows no indicator.
            if (size == 1){
                banner.stopTurning()
                banner.setCanLoop(false)
                banner.setPointViewVisible(false)
            }
            // Closing hides the container, calls closeBanner and reports the close.
            requireView().findViewById<ImageView>(R.id.im_activities_banner_close).setOnClick {
                requireView().findViewById<View>(R.id.im_activities_banner_container).visibility = View.GONE
                viewModel?.closeBanner()
                ServiceLocator.finder.find(IHiido::class.java)?.sendEvent("20701", "0038")
            }
        } else {
            requireView().findViewById<View>(R.id.im_activities_banner_container).visibility = View.GONE
        }
    }

    private fun initKeyboardOutView() {
        // Connects the rows below the input. The dynamic view gets the target uid and whether the
        // entry was DYNAMIC. A topic picked from the QuickReplyView must pass the relation check
        // first.
        view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)
                ?.findViewById<DynamicView>(R.id.dynamic_view)?.updateView(viewModel?.targetUid
                        ?: 0, chatFrom == ChatFrom.DYNAMIC.value)
        requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)
                .findViewById<QuickReplyView>(R.id.iv_model)
                .setOnClickListener(this::onKeyboardOutViewClick,
                        { source: Int, topic: GirgirNotice.CustomizeImTopicV1 ->
                            viewModel?.checkRelationBeforeAction(context, true) {
                                keyboardOutCallback(source, topic)
                            }
                        })
        // The FirstRecordSendView's topic and recording callbacks are passed to the keyboard's
        // keyChangedCallBack, so they act exactly like the keyboard's own actions; a missing
        // callback drops them.
        requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)
                .findViewById<FirstRecordSendView>(R.id.firstRecordSendView)
                .setTopicCallback { topicList, type ->
                    requireView().findViewById<EmoticonsKeyBoard>(R.id.keyboard).keyChangedCallBack?.onClickTopicSecond(topicList, type)
                }
        requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)
                .findViewById<FirstRecordSendView>(R.id.firstRecordSendView)?.findViewById<FirstRecordView>(R.id.firstRecordView)
                ?.setCallback { path, time ->
                    requireView().findViewById<EmoticonsKeyBoard>(R.id.keyboard).keyChangedCallBack?.onClickRecord(path, time)
                }
        // A tapped quick reply is reported, sent through showFlippedChatDefault, and the list
        // margin is reset to 0.
        requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)
                .updateQuickReplyData {
                    this.reportGender(it)
                    viewModel?.showFlippedChatDefault(context) {
                        keyboardReplyCallback(it)
                    }
                    ViewMarginUtil.setMargin(requireView().findViewById<ChatRecyclerView>(R.id.rv_chat), 0f)
                }
        // Starts with a 60 dp list gap when the quick-reply row is already visible.
        if (requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)
                .findViewById<RecyclerView>(R.id.rv_quick_reply).visibility == View.VISIBLE) {
            ViewMarginUtil.setMargin(requireView().findViewById<ChatRecyclerView>(R.id.rv_chat), DimensionUtil.dpToPxFloat(60))
        }
    }

    private fun updateHideOnlineStatus(isShow: Boolean) {
        if (isShow) requireView().findViewById<ImageView>(R.id.iv_user_hide_online_status).visibility = View.VISIBLE
        else requireView().findViewById<ImageView>(R.id.iv_user_hide_online_status).visibility = View.GONE
    }

    /**
     * 协议链接跳转
     */
    private fun handleJumpUrl(url: String) {
        var urlCopy = url
        if (Uri.parse(urlCopy).host == ServiceLocator.finder.find(IUriService::class.java)?.getSweetKissDialogHost()) {
            urlCopy = "$urlCopy?from=im"
        }
        if (Uri.parse(urlCopy).host == ServiceLocator.finder.find(IUriService::class.java)?.getSendUserCallbackMsgHost()) {
            urlCopy = "$urlCopy${if (urlCopy.contains("?")) "&" else "?"}uid=${viewModel?.targetUid
                    ?: 0}"
        }
        // The report runs on TaskExecutor; the URL is opened right away without waiting for it.
        TaskExecutor.execute { handleJumpUrlTask(urlCopy, viewModel) }
        ServiceLocator.finder.find(IUriService::class.java)?.openUrl(urlCopy)
    }

    /** 拉起或收起键盘时对各工具栏做 UI 更新 */
    fun updateLayoutForKeyboard(isKeyboardShown: Boolean) {
        // Shown: the banner, ll_model and the next-unread view are hidden. Hidden: the banner
        // comes back only if it holds pages and shouldShowBanner is true, the two views return,
        // and ll_model sits 10 dp above the keyboard's heightIncrement. The hint is refreshed in
        // both cases.
        isDialogShown = isKeyboardShown
        if (isKeyboardShown) {
            requireView().findViewById<FrameLayout>(R.id.im_activities_banner_container).isVisible =
                false

            // 1. 键盘显示时隐藏 ll_model 和 next_unread_view
            val llModel = requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<ConstraintLayout>(R.id.ll_model)
            llModel?.isVisible = false
            val nextUnreadView = requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<NextUnreadView>(R.id.next_unread_view)
            nextUnreadView?.isVisible = false
        } else {
            val activitiesBannerList = requireView().findViewById<ConvenientBanner<GirgirLiveplay.GameplayAndActivityDetail>>(R.id.im_activities_banner).datas
            if ((activitiesBannerList?.size ?: 0) > 0 && BooleanUtil.isTrue(viewModel?.shouldShowBanner())) {
                requireView().findViewById<FrameLayout>(R.id.im_activities_banner_container).isVisible = true
            } else {
                requireView().findViewById<FrameLayout>(R.id.im_activities_banner_container).isVisible = false
            }
            // 1. 键盘关闭时显示 ll_model 和 next_unread_view
            val llModel = requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<ConstraintLayout>(R.id.ll_model)
            llModel?.isVisible = true
            val nextUnreadView = requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<NextUnreadView>(R.id.next_unread_view)
            nextUnreadView?.isVisible = true

            val height = requireView().findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.heightIncrement
            if (height != null) {
                ViewMarginUtil.setBottomMargin(
                    requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<ConstraintLayout>(R.id.ll_model),
                    DimensionUtil.instance.dpToPx(10) + height
                )
            }
        }

        updateInputHint()
    }

    /** 发送已选择的图片或视频文件  */
    fun sendPickedMedia(picks: MutableList<ImageItem>) {
        // Images, including any mime type containing "gif", and videos are sent; other mime types
        // are skipped. Each is first sent as a local SENDING message and uploaded in sendMsg's
        // callback on the main dispatcher.
        for (image in picks) {
            Logger.debug(
                logTag,
                "parsePhoto " + image.mimeType + " " + image.path + " " + image.size
            )
            if (image.mimeType.startsWith("image") ||
                image.mimeType.contains("gif")
            ) {
                // The limit is 50 * 1024 = 51200 in ImageItem.size units. The return ends the
                // whole loop, so picks after an oversized image are not sent, while those before
                // it already were.
                if (image.size > 50 * 1024) {
                    Logger.debug(logTag, "parsePhoto img size too big")
                    ToastUtil.showToast(R.string.im_send_image_too_big)
                    return
                }

                val msg = Msg(viewModel?.targetUid ?: 0L)
                msg.imageInfo =
                    ImageInfo(image.path, image.path, image.width, image.height)
                msg.status = MsgStatus.SENDING
                viewModel?.sendMsg(msg, false, { localMsg ->
                    Logger.debug(logTag, "parsePhoto sendMsg photo")

                    lifecycleScope.launch(Dispatchers.Main) {
                        sendPhotoMsg(localMsg, this@ChatFragment)
                    }
                })
            } else if (image.mimeType.startsWith("video")) {
                val msg = Msg(viewModel?.targetUid ?: 0L)
                // The VideoInfo starts with a 50 × 100 dp size; the cover size is then taken from
                // the picked item.
                msg.videoInfo = VideoInfo(
                    image.path, "", "",
                    DimensionUtil.instance.dpToPx(50f),
                    DimensionUtil.instance.dpToPx(100f)
                )
                msg.videoInfo?.coverWidth = image.width
                msg.videoInfo?.coverHeight = image.height
                msg.status = MsgStatus.SENDING
                viewModel?.sendMsg(msg, false, { localMsg ->
                    Logger.debug(logTag, "parsePhoto sendMsg video")
                    lifecycleScope.launch(Dispatchers.Main) {
                        sendVideoMsg(localMsg, this@ChatFragment)
                    }
                })
            }
        }
    }

    fun sendQuickReplyCallbackMsg() {
        // A 0 target uid or a missing callbackConfig ends with a toast, and the latter also calls
        // queryIMGames. Otherwise the reply is reported by own gender and
        // callbackConfig.replyContent is sent as text.
        val uid = viewModel?.targetUid ?: 0L
        Logger.debug(logTag, "quickReplyToUserCallbackMsg uid:$uid config:$callbackConfig")

        if (uid == 0L) {
            ToastUtil.showToast("用户信息异常，请退出重进")
            return
        }
        if (callbackConfig == null) {
            ToastUtil.showToast("召唤玩法信息缺失，请重试...")
            viewModel?.queryIMGames()
            return
        }

        //回呼打点
        val tab = if (ServiceLocator.instance.getService(IUserService::class.java)?.currentIsMale() == true) "1" else "2"
        ServiceLocator.instance.getService(IHiido::class.java)?.sendEvent("517002", "0005", tab)

        callbackConfig?.let { callbackConfig ->
            val msg = Msg(uid)
            msg.textInfo = TextInfo(callbackConfig.replyContent)
            viewModel?.sendMsg(msg, true)
        }
    }

    fun initConfessionGiftBar() {
        // Without IIMChatService nothing is shown. The bar is handed to the service as its data
        // source before initShow, then reported by own gender: "1" when gender is 1, "2"
        // otherwise.
        val iIMChatService = ServiceLocator.instance.getService(IIMChatService::class.java)
        if (iIMChatService != null) {
            iIMChatService.setConfessionGiftDataSource(requireView().findViewById<ConfessionGiftScrollBar>(R.id.im_confession_gift_bar))
            requireView().findViewById<ConfessionGiftScrollBar>(R.id.im_confession_gift_bar).initShow()
            ServiceLocator.instance.getService(IUserService::class.java)?.getCurrentUserInfo()?.apply {
                //告白送礼物打点
                val tab = if (this.gender == 1) "1" else "2"
                ServiceLocator.instance.getService(IHiido::class.java)?.sendEvent("515002", "0005", tab)
            }
        }
    }

    /** 显示礼物面板  */
    fun showGiftBar(
        from: String,
        targetTab: GiftDialogTab?,
        isSendBack: Boolean?
    ) {
        Logger.debug(logTag, "showGiftBar $from ${targetTab?.value}")
        // Checks the network first, then the relation; the fragment, source, tab and send-back
        // flag are then passed to showGiftBarCallback.
        if (!BooleanUtil.isNetworkAvailable()) {
            ToastUtil.showToast(R.string.network_error)
            return
        }
        viewModel?.checkRelationBeforeAction(context, true) {
            viewModel?.showGiftBarCallback(this, from, targetTab, isSendBack)
        }
    }

    fun showIntimateTip(action: Int) {
        // Adds the flipped-chat invite tip to the chat at most twice per own and target pair. This
        // needs FLIPPED_CHAT_OPEN at 1, a target gender of 1, an own gender of 0 and no active
        // flipped chat. The cache key joins own and target uid: action 3 moves it from 0 to 1 and
        // action 10 from 1 to 2, each sending the tip, so the second tip needs the first. Rewards
        // default to 2000 and 3000.
        if (AppConfigV2.instance.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) == 1) {
            val userInfo = viewModel?.getUserLiveData()?.value
            val sex = userInfo?.gender  //1 男 0 女
            if (sex == 1) {
                val gender = ServiceLocator.instance?.getService(
                    IUserService::class.java
                )?.getCurrentUserInfo()?.gender  //1男，0女
                if (gender == 0) {
                    if (viewModel?.isFlippedChatActive == false) {
                        val key =
                            "hasAddIntimateTipTime${AccountManager.currentUid()}${viewModel?.targetUid}"
                        Logger.debug(logTag, "intimateTipTimeKey $key")
                        when (action) {
                            3 -> {
                                val prefsCache = CacheManager.instance
                                // A missing config gives null here, which is not 0, so nothing is
                                // sent.
                                val value = prefsCache.getConfig()?.getInt(key, 0)
                                if (value == 0) {
                                    Logger.debug(logTag, "intimateTipTimeKey $key value:0")
                                    prefsCache.getConfig()?.putInt(key, 1)
                                    viewModel!!.targetUid.let { uid ->
                                        val msg = Msg(uid)
                                        val inviteFlippedChatTip = ImTipMessages.inviteFlippedChatTip(
                                            viewModel?.flippedChatConfig?.value?.beOpenCoinReward ?: 2000,
                                            viewModel?.flippedChatConfig?.value?.missionCoinReward ?: 3000
                                        )
                                        msg.systemMsgInfo = SystemMsgInfo(
                                            null,
                                            inviteFlippedChatTip
                                        )
                                        viewModel?.sendMsg(msg)
                                    }
                                }
                            }
                            10 -> {
                                val prefsCache = CacheManager.instance
                                val value = prefsCache.getConfig()?.getInt(key, 0) ?: 0
                                if (value == 1) {
                                    Logger.debug(logTag, "intimateTipTimeKey $key value:1")
                                    prefsCache.getConfig()?.putInt(key, 2)
                                    viewModel!!.targetUid.let { uid ->
                                        val msg = Msg(uid)
                                        val inviteFlippedChatTip = ImTipMessages.inviteFlippedChatTip(
                                            viewModel?.flippedChatConfig?.value?.beOpenCoinReward ?: 2000,
                                            viewModel?.flippedChatConfig?.value?.missionCoinReward ?: 3000
                                        )
                                        msg.systemMsgInfo = SystemMsgInfo(
                                            null,
                                            inviteFlippedChatTip
                                        )
                                        viewModel?.sendMsg(msg)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun initObservers() {
        // Registers for bus messages first, then binds each view-model stream to its handler.
        // Streams observed with this stay bound for the fragment's life; those observed with
        // viewLifecycleOwner only while the view exists.
        super.initObservers()
        prepareObservers()

        viewModel?.homeRefreshLiveData()?.observe(this) {
            onHomeRefresh(it)
        }

        viewModel?.freeMsgNumLiveData()?.observe(this) {
            onFreeMsgNumChanged(it)
        }

        viewModel?.sessionLiveData?.observe(this) {
            hideControlsForSystemUser(it)
        }

        viewModel?.pagingLiveData()?.observe(this) { pagingData ->
            onPagingDataChanged(pagingData)
        }

        viewModel?.chatHideLiveData()?.observe(this) {
            onChatHideChanged(it)
        }

        viewModel?.userCardMsgLiveData()?.observe(this) { user ->
            onUserCardMsg(user)
        }

        // loadingData is captured by both listeners. The load-state listener writes the refresh
        // start time, 0 when no refresh is loading, and the layout listener reads the current
        // value at each layout change.
        var loadingData = 0L
        val enableImFastScroll = AppConfigV2.getJsonObject(AppConfigKey.COMMON_CONFIG)?.optInt("enableImFastScroll", 0) ?: 0

        adapter.addLoadStateListener { loadState ->
            loadingData = onLoadStateChanged(loadState, loadingData)
        }

        view?.findViewById<ChatRecyclerView>(R.id.rv_chat)?.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onChatLayoutChanged(enableImFastScroll, loadingData, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }

        viewModel?.getUserLiveData()?.observe(this) {
            onTargetUserChanged(it)
        }

        // The flipped-chat and mission observers exist only if FLIPPED_CHAT_OPEN is 1 at this
        // moment; later config changes do not add them.
        if (AppConfigV2.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) == 1) {
            viewModel?.flippedChatLiveData?.observe(this) {
                onFlippedChatChanged(it)
            }

            viewModel?.missionProgressLiveData?.observe(this) {
                updateMissionProgress(it)
            }
        }

        viewModel?.getUserIntimacyData()?.observe(this) {
            onUserIntimacyChanged(it)
        }

        viewModel?.showIntimacyLiveData()?.observe(this) {
            showUserIntimacy(it)
        }

        // Activities are passed to initActivityBanner, which ignores them until the target user is
        // known.
        viewModel?.queryIMActivities(false)?.observe(this) {
            onActivitiesChanged(it)
        }

        observeNextUnread()

        Logger.info(logTag, "initObservers queryIMGames")
        viewModel?.getActivityLiveData()?.observe(this) {
            onImGamesChanged(it)
        }

        viewModel?.getCountLiveData()?.observe(viewLifecycleOwner) {
            onLevelChanged(it)
        }

        // Called after the observers above are attached.
        viewModel?.loadChatInfo()

        // Any change of the invisible status re-reads InvisibleManager for the target.
        viewModel?.invisibleStatus?.observe(this) { refreshInvisibleStatus() }

        viewModel?.businessCardLiveData?.observe(this) { resp ->
            showUserProfileCard(resp)
        }

        // 观察执意亲密关系解锁消息
        viewModel?.getUnlockCouplesLiveData()?.observe(this) { notice ->
            onUnLockCouplesCast(notice)
        }

        viewModel?.getSessionSendMsgCount()?.observe(this) {
            onFirstSendCountChanged(it)
        }

        viewModel?.hotTopics?.observe(this) {
            onHotTopicsChanged(it)
        }

        // The unread total of all sessions feeds the badge in the title bar.
        ServiceLocator.instance?.getService(IIMChatService::class.java)?.unreadAllCount?.observe(this) {
            updateUnreadCount(it)
        }

        // The predicate passed to ￗ parses the count string. Precedence makes it (toIntOrNull() ?:
        // 0) > 0, so "3" passes while "x" and "0" do not. viewModel!! needs the view model set in
        // onCreate.
        lifecycleScope.launch(ufede.ﶻ()) {
            IMDataRepository.getSessionRecieveMsgCountFlow(viewModel!!.getTargetUid())
                ?.ￗ {
                    it.toIntOrNull() ?: 0 > 0
                }
                ?.ﵔ {
                    onSessionReceiveMsgCount(it)
                }
        }

        viewModel?.observeFreeVideoTime(viewLifecycleOwner) {
            onFreeVideoTimeChanged(it)
        }

        // 守护关系
        viewModel?.getGuardRelationLiveData()?.observe(viewLifecycleOwner) { it ->
            onGuardRelationChanged(it)
        }

        // Called after the guard observer is attached.
        viewModel?.initGuardRelation()

        viewModel?.guardBadgeLiveData()?.observe(this) {
            onGuardBadgeChanged(it)
        }

        viewModel?.freeVideoVoucherLiveData()?.observe(this) {
            onFreeVideoVoucherChanged(it)
        }
    }

    fun openFlippedChat(toast: String) {
        // Exceptions thrown while starting the open are logged. The toast shows only when the
        // callback runs and toast is non-empty.
        try {
            viewModel?.openFlippedChat {
                onFlippedChatOpened(toast)
            }
        } catch (e: Exception) {
            Logger.info(logTag, "openFlippedChat exception:${e.message}")
            e.printStackTrace()
        }
    }

    fun initBackgroundPriority() {
        // When ChatBackgroundView reports that the flipped-chat priority was the previous one, the
        // SVGA effect is stopped and hidden, so it does not run over another background.
        view?.findViewById<ChatBackgroundView>(R.id.cbv_background)?.setPreviousPriorityListener { priority ->
            if (priority == ChatBackgroundView.BackgroundPriority.FLIPPED_CHAT_PRIORITY.type) {
                requireView().findViewById<SVGAImageView>(R.id.svga_intimate).stopAnimation()
                requireView().findViewById<SVGAImageView>(R.id.svga_intimate).isVisible = false
            }
        }


        viewModel?.guardBackgroundLiveData()?.observe(this) {
            applyGuardBackground(it)
        }
    }

    fun showAntiFraudTips() {
        // Cycles the configured alert texts in the marquee: the female list for own gender 0 and
        // the male list otherwise. The first text shows at once, each finished scroll moves to the
        // next, and wrapping past the end counts one round. With 2 texts and scrollNum 2, the
        // order is 0, 1, 0, 1 and then it stops. scrollScreenWidthTime is read in seconds and
        // passed in milliseconds.
        val isAntiFraudTips = AppConfigV2.getBoolean(AppConfigKey.IM_ANTI_FRAUD_TIPS_OPEN)
        val imAlertScrollTextBean = AppConfigV2.getObject(AppConfigKey.IM_ALERT_SCROLL_TEXT, ChatAlertScrollTextBean::class.java)
        val isFemale = viewModel?.getCurrentUserInfo()?.gender == 0
        val alertTextList = if (isFemale) imAlertScrollTextBean?.imFemaleAlertText else imAlertScrollTextBean?.imMaleAlertText
        if (isAntiFraudTips && alertTextList?.isNotEmpty().isTrue()){
            var antiFraudTipsShowTimes = 0
            var scrollCount = 0
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips)
                .setOnScrollTextFinishListener {
                    if (scrollCount >= (imAlertScrollTextBean?.scrollNum ?: 0)) {
                        return@setOnScrollTextFinishListener
                    }
                    antiFraudTipsShowTimes += 1
                    if (antiFraudTipsShowTimes > alertTextList!!.size - 1) {
                        antiFraudTipsShowTimes = 0
                        scrollCount += 1
                        if (scrollCount >= (imAlertScrollTextBean?.scrollNum ?: 0)) {
                            return@setOnScrollTextFinishListener
                        }
                    }
                    requireView().findViewById<LinearLayout>(R.id.ll_anti_fraud_tips).isVisible = true
                    requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).text = Html.fromHtml(alertTextList[antiFraudTipsShowTimes])
                }
            requireView().findViewById<LinearLayout>(R.id.ll_anti_fraud_tips).isVisible = true
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).text = Html.fromHtml(alertTextList!![0])
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).setScrollScreenWidthTime(imAlertScrollTextBean!!.scrollScreenWidthTime * 1000)
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).isScreenWidthScroll(true)
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).startScroll()
            requireView().findViewById<MarqueeTextView>(R.id.tv_anti_fraud_tips).setOnClickListener {
                onPunishClick(it)
            }
        } else {
            Logger.info(logTag, "isAntiFraudTips is not open $isAntiFraudTips")
        }
    }

    fun showIntimateDialog() {
        // Reports the mode ("1" when isSupportMode, else "2") and own gender. Same gender or a
        // system target then gets SameGenderIntimateExplainDialog, and any other pair
        // IntimateChatDialog.
        ServiceLocator.instance.getService(IHiido::class.java)
            ?.sendEvent("30700", "0001", if (viewModel?.isSupportMode() == true) "1" else "2", "${viewModel?.getCurrentUserInfo()?.gender ?: ""}")

        if (viewModel?.getCurrentUserInfo()?.gender == viewModel?.getUserLiveData()?.value?.gender ||
            viewModel?.getUserLiveData()?.value?.userType == 2) {
            SameGenderIntimateExplainDialog().setData(
                viewModel?.getUserIntimacyData()?.value?.intimacy ?: 0L,
                viewModel?.getUserLiveData()?.value?.avatarUrl ?: "",
                viewModel?.getTargetUid() ?: 0L
            ).show(this)
        } else {
            IntimateChatDialog().setData(
                viewModel?.getUserIntimacyData()?.value?.intimacy ?: 0L,
                viewModel?.getTargetUid() ?: 0L
            ).show(this)
        }
    }

    /**
     * The latest shake animation; cancelAnimator ends only this one.
     */
    var animatorSet: AnimatorSet? = null

    fun onTopicClick(index: Int, topic: GirgirNotice.CustomizeImTopicV1) {
        // TopicUtil.isSendDirectly decides between sending the topic at once and pasting it into
        // the input; the choice is reported as "1" or "2".
        val sendDirectly = TopicUtil.isSendDirectly()
        if (sendDirectly) {
            sendTopicMessage(index, topic)
        } else {
            Logger.debug(logTag, "paste $index")
            view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.pasteTemplate(index, topic)
        }
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("59007", "0002", if (sendDirectly) "1" else "2")
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        // Privileged chats get rounded dialog-style backgrounds and no chat background view. The
        // others get a white toolbar and the IM gift view in fl_im_gift.
        if (viewModel?.isPrivileged() == true) {
            requireView().findViewById<RelativeLayout>(R.id.rl_chat_root)
                    .setBackgroundResource(R.drawable.shape_f1f1f1_rad_left_right_12)
            requireView().findViewById<RelativeLayout>(R.id.rl_tool)
                    .setBackgroundResource(R.drawable.shape_white_rad_top_12)
            requireView().findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.setFromDialog(true)
            requireView().findViewById<ChatBackgroundView>(R.id.cbv_background)?.visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_chat_fragment_root)?.setBackgroundResource(R.drawable.shape_white_rad_top_12)
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_tool)
                    .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))

            val svgaData = IGiftUIService.SVGAData().apply {
                from = IGiftUIService.SVGAData.From.IM
            }

            ServiceLocator.getService(IGiftUIService::class.java)?.let {
                with(it){
                    requireContext().showGiftView(
                        data = svgaData,
                        nobleGiftView = R.id.fl_im_gift
                    )
                }
            }
        }
        requireView().findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.initView()

        requireView().findViewById<ChatRecyclerView>(R.id.rv_chat)?.apply {
            val layoutManager = ChatLayoutManager(this@ChatFragment, context)
            //从底部开始排列
            layoutManager.stackFromEnd = true
            setLayoutManager(layoutManager)
            //关闭inValidate时的闪烁
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }

        requireView().findViewById<ChatRecyclerView>(R.id.rv_chat)?.setOnTouchListener { touchedView, event ->
            onRecyclerTouch(touchedView, event)
        }
        // An empty list is submitted right away; paging data replaces it later through
        // onPagingDataChanged.
        requireView().findViewById<ChatRecyclerView>(R.id.rv_chat).adapter = getChatAdapter()
        getChatAdapter().submitList(lifecycleScope, ArrayList())

        setItemListeners()
        requireView().findViewById<ImageView>(R.id.iv_chat_menu).setOnClickListener { onControlDialogClick(it) }
        requireView().findViewById<TextView>(R.id.tv_title).setOnClickListener { openUserProfile(it) }
        requireView().findViewById<RelativeLayout>(R.id.rl_intimacy).setOnClickListener { onIntimacyClick(it) }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackClick(it) }
        requireView().findViewById<RelativeLayout>(R.id.rl_chat_root).setOnClickListener { onKeyboardResetClick(it) }

        requireView().findViewById<ChatFreeVideoTipsView>(R.id.view_free_video_tips)?.findViewById<ImageView>(R.id.img_video_now)?.let {
            it.setOnSingleClickListener {
                Logger.info(logTag, "view_free_video_tips click")
                start1V1Chat(true, VideoChatFrom.IM_FREE_VIDEO_VOUCHER_TIPS)
            }
        }

        // initKeyboard registers the keyboard listener before initKeyboardOutView runs; the
        // forwarding lambdas there read keyboard.keyChangedCallBack only when they are invoked.
        initKeyboard()

        val property = Property()
        property.putString("key1    ", viewModel!!.getGameplayDetails().toString())
        property.putString("key2", viewModel!!.getInviteChatType().toString())
        property.putString("key3", chatFrom.toString())
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20601", "0001", property)

        initKeyboardOutView()
        initBackgroundPriority()
        refreshInvisibleStatus()
        initGuardEntrance()

        updateInputHint()
        observeFlag()
        registerNoticeBarObserver()
        initOtherViews()
    }

    fun showIntimacyLevelDialog() {
        Logger.info(logTag, "showIntimacyLevelDialog")
        // The loading dialog opened here is dismissed in showIntimacyCornerDialog, which gets a
        // null corner when the view model is missing.
        showLoadingDialog2(context)
        lifecycleScope.launch(ufede.ﶻ()) {
            val resp = viewModel?.queryIntimateLevelData()
            Logger.info(logTag, "showIntimacyLevelDialog ${resp?.resp1 != null}")
            withContext(ufede.卵()) {
                showIntimacyCornerDialog(resp)
            }
        }
    }

    fun shakeView(view: View?) {
        // Shakes sideways through -15, 0, 15 and 0 px of translationX in 120 ms. repeatCount 4
        // plays it five times, about 600 ms in all. Each call replaces animatorSet with a new set.
        view?.let {
            animatorSet = AnimatorSet()
            val shakeAnimator = ObjectAnimator.ofFloat(it, "translationX",
                    -15f, 0f, 15f, 0f)
            shakeAnimator.duration = 120
            shakeAnimator.repeatCount = 4
            animatorSet!!.interpolator = BounceInterpolator()
            animatorSet?.playTogether(shakeAnimator)
            animatorSet?.start()
        }

    }

    fun observeNextUnread() {
        // Does nothing unless IM_NEXT_UNREAD_ENABLE is on. Clicks are handed to ChatActivity,
        // which the casts require as the host, and are skipped while the activity is finishing or
        // destroyed.
        if (!AppConfigV2.getBoolean(AppConfigKey.IM_NEXT_UNREAD_ENABLE)) {
            return
        }
        viewModel?.uidList?.observe(this) { list ->
            updateNextUnreadList(list)
        }
        viewModel?.getUnReceiveMsgData()?.observe(this@ChatFragment) { msg ->
            showNextUnreadGift(msg)
        }
        view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.let {
            it.findViewById<NextUnreadView>(R.id.next_unread_view)?.setListener(
                object : NextUnreadView.OnChatClickListener {
                    override fun onNextMsgClick() {
                        Logger.info(logTag, "onNextMsgClick")
                        this@ChatFragment.activity?.let {
                            if (!it.isFinishing && !it.isDestroyed) {
                                (it as ChatActivity).scrollToNextUnread()
                            }
                        }
                    }

                    override fun onGiftMsgClick(msgId: Long) {
                        Logger.info(logTag, "onGiftMsgClick $msgId")
                        this@ChatFragment.activity?.let {
                            if (!it.isFinishing && !it.isDestroyed) {
                                (it as ChatActivity).scrollToGiftMsg(msgId)
                            }
                        }
                    }

                }
            )
        }
    }

    fun buyCardAndResend(bean: NoChatCardToastBean) {
        // Buys a card for the held messages under a non-cancelable loading dialog. It waits 2000
        // ms, then reloads messages in a separate coroutine. On true it resends a copy of messages
        // with notPopUpForNoChatCard false; on any other result it drops them. Both paths clear
        // messages.
        Logger.info(logTag, "buy card toResend")
        activity?.let {
            showLoadingDialog2(it, cancelable = false)
            lifecycleScope.launch(ufede.ﶻ()) {
                val result = viewModel?.buyCard(bean)

                //等待两秒再拉取消息
                delay(2000L)
                lifecycleScope.launch {
                    refreshAfterBuyCard()
                }

                if (result == true) {
                    ToastUtil.showToast("兑换成功")
                    val tempList = java.util.ArrayList(messages)
                    messages.clear()

                    Logger.info(logTag, "buy card toResend list.size:${tempList.size}")
                    updateMsgListDefault(tempList)
                } else {
                    messages.clear()
                    ToastUtil.showToast("兑换失败")
                }
            }
        }
    }

    /**
     * The latest long-press popup; a new one is built on every long press.
     */
    private lateinit var chatLongClickPop: ChatLongClickPop

    // 会话列表的点击、子控件点击与长按监听
    private fun setItemClickListener() {
        view!!.findViewById<ChatRecyclerView>(R.id.rv_chat).setOnClickListener(this::onKeyboardCloseClick)
        // Every row tap collapses the keyboard. A row whose view type equals
        // MsgType.USERCARD.ordinal also opens the target's profile and reports own and target
        // gender.
        adapter.setOnItemClickListener { adapter: PagingAdapter<*>, view: View, position: Int ->

            Logger.debug(TAG, "setOnItemClickListener() position: $position")
            this@ChatFragment.view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.reset()
            if (adapter.getItemViewType(position) == MsgType.USERCARD.ordinal) {
                ServiceLocator.serviceFinder.getService(
                    IUserService::class.java
                )?.openUserProfile(
                    viewModel?.targetUid ?: 0L,
                    from = "3"
                )
                // 统计
                ServiceLocator.serviceFinder.getService(IHiido::class.java)?.sendEvent(
                    "20603",
                    "0036",
                    ServiceLocator.serviceFinder.getService(IUserService::class.java)?.getCurrentUserInfo()?.gender?.toString()
                        ?: "",
                    "${viewModel?.getUserLiveData()?.value?.gender}",
                    "${viewModel?.targetUid}"
                )
            }

        }
        adapter.setOnItemChildClickListener { adapter: PagingAdapter<*>, view: View, position: Int ->
            Logger.debug(
                TAG,
                "setOnItemChildClickListener() view: $view, position: $position"
            )
            when (view.id) {
                R.id.tv_send_tips -> {
                    // The tab depends on own gender: male opens the normal tab and others the gold
                    // tab, with isSendBack true.
                    showGiftBar(
                        "2",
                        if (GenderHelper.isMale()) GiftDialogTab.GIFT_DIALOG_TAB_NORMAL else GiftDialogTab.GIFT_DIALOG_TAB_GOLD,
                        true
                    )
                    // 统计
                    ServiceLocator.serviceFinder.getService(IHiido::class.java)
                        ?.sendEvent(
                            "517002",
                            "0007",
                            if (GenderHelper.isMale()) "1" else "2",
                            "${viewModel?.targetUid ?: 0L}"
                        )
                }

                R.id.tv_user_callback_btn -> {
                    val data = adapter.getData(position) as MsgWithUser

                    val userCallbackInfo = data.msg.imUserCallbackInfo
                    // Only a callback in state 1 that the own account received refreshes the user
                    // data.
                    if (userCallbackInfo != null &&
                        userCallbackInfo.userCallbackState == 1
                    ) {
                        if (data.msg.recieveUid == AccountManager.getUid()) {
                            refreshUserState()
                        }
                    }
                }

                R.id.cl_groupchat_root -> {
                    // FAMILY_INVITE rows open the group detail with groupId and inviter uid; rows
                    // without groupChatMsgInfo do nothing.
                    if (position >= 0 && position < adapter.itemCount) {
                        val imGroupMsgData = adapter.getData(position) as MsgWithUser
                        if (imGroupMsgData.msg.msgType == MsgType.FAMILY_INVITE) {
                            imGroupMsgData.msg.groupChatMsgInfo?.let {
                                val service = ServiceLocator.serviceFinder.getService(
                                    IGroupNavigationService::class.java
                                )
                                service?.toGroupDetailActivity(
                                    requireContext(),
                                    it.groupId,
                                    it.groupInviterUid
                                )
                            }

                        }

                    }

                }

                R.id.iv_thumbnail -> {
                    // 统计
                    val property = Property()
                    property.putString(
                        "key2",
                        ServiceLocator.serviceFinder.getService(
                            IUserService::class.java
                        )?.getCurrentUserInfo()?.gender.toString()
                    )
                    ServiceLocator.serviceFinder.getService(IHiido::class.java)
                        ?.sendEvent(
                            "20603",
                            "0013",
                            property
                        )

                    (adapter.getData(position) as MsgWithUser).let {
                        // Videos still showing the paid flag go through payment. Others open in
                        // the preview, and a video from the other user is first reported with own
                        // gender and the sender uid.
                        if (it.msg.msgType == MsgType.VIDEO) {
                            val paidVideiInfo = it.msg.paidVideoRecordData
                            if (paidVideiInfo != null && paidVideiInfo.needShowVideoPaidFlag) {
                                viewModel?.payForVideoImMsg(
                                    it.msg,
                                    PayVideoAction(this)
                                )
                            } else {
                                if (it.msg.senderUid != AccountManager.getUid()) {
                                    val isMale = ServiceLocator.serviceFinder.getService(
                                        IUserService::class.java
                                    )?.getCurrentUserInfo()?.gender == 1
                                    ServiceLocator.serviceFinder.getService(
                                        IHiido::class.java
                                    )?.sendEvent(
                                        "54001",
                                        "0005",
                                        if (isMale) "1" else "2",
                                        it.msg.senderUid.toString(),
                                        "3"
                                    )
                                }
                                Logger.debug(
                                    TAG,
                                    "playVideo paid msgUUid:${it.msg.uuid}"
                                )
                                val mediaLists = mutableListOf<MediaEntry>()
                                mediaLists.add(
                                    MediaEntry(
                                        1,
                                        it.msg.videoInfo?.coverThumbUrl ?: "",
                                        it.msg.videoInfo?.videoUrl ?: "",
                                        it.msg.videoInfo?.coverUrl ?: ""
                                    )
                                )
                                PreviewActivity.launch(requireActivity(), mediaLists, 0)
                            }
                        }
                    }
                }
                // 重发消息
                R.id.ll_resend_msg -> {
                    // Bounds, context and connectivity are checked in that order, each ending the
                    // handler on failure. Resending then goes through showFlippedChatDefault with
                    // ResendMsgAction.
                    if (!(position >= 0 && position < adapter.itemCount)) {
                        return@setOnItemChildClickListener
                    }
                    if (context == null) {
                        Logger.debug(TAG, "context is null")
                        return@setOnItemChildClickListener
                    }
                    val isNetConnected = context?.let {
                        val connectivityManager =
                            it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val activeNetwork = connectivityManager.activeNetworkInfo
                        activeNetwork?.isConnectedOrConnecting ?: false
                    }
                    if (!BooleanUtil.isTrue(isNetConnected)) {
                        ToastUtil.showToast(com.dorvarex.girgir.framework.R.string.network_error)
                        Logger.debug(TAG, "ll_resend_msg network_error")
                        return@setOnItemChildClickListener
                    }

                    this@ChatFragment.viewModel?.showFlippedChatDefault(
                        context,
                        callback = ResendMsgAction(adapter, position, this, view)
                    )
                }
                // 头像
                R.id.portraitImageView -> {
                    if (!(position >= 0 && position < adapter.itemCount)) {
                        return@setOnItemChildClickListener
                    }
                    val imMsgData = adapter.getData(position) as MsgWithUser
                    // System users (userType 2) have no profile to open.
                    if (imMsgData.user?.userType == 2) {
                        return@setOnItemChildClickListener
                    }
                    ServiceLocator.serviceFinder.getService(IUserService::class.java)
                        ?.openUserProfile(imMsgData.msg.senderUid, from = "3", activity = requireActivity())
                }
                R.id.tvTips -> {
                    if (!(position >= 0 && position < adapter.itemCount)) {
                        return@setOnItemChildClickListener
                    }
                    val imGroupMsgData = adapter.getData(position) as MsgWithUser
                    // Only SYSTEM_MSG rows open the gift panel, with source "2".
                    if (imGroupMsgData.msg.msgType == MsgType.SYSTEM_MSG) {
                        showGiftDialog("2")
                    }
                }

                R.id.tv_open_router -> {
                    viewModel?.showFlippedChatDefault(context, true, OpenRouterAction(this))
                }

                R.id.tv_send_gift -> {
                    viewModel?.showFlippedChatDefault(context, true, SendGiftAction(position, adapter, this))
                }

                R.id.tv_sweet_kiss -> {
                    viewModel?.showFlippedChatDefault(context, true, SweetKissAction(this))
                }

            }
        }
        adapter.setOnItemLongClickListener { adapter: PagingAdapter<*>, view: View, position: Int ->
            if (view.id == R.id.contentFrameLayout) {
                if (!(position >= 0 && position < adapter.itemCount)) {
                    return@setOnItemLongClickListener
                }
                if (context == null) {
                    Logger.debug(TAG, "context is null")
                    return@setOnItemLongClickListener
                }
                val data = adapter.getData(position)
                val mMsgWithUser = data as MsgWithUser
                val msgType = mMsgWithUser.msg?.msgType ?: MsgType.UNKNOWN
                if (msgType == MsgType.PHOTO_TEXT) { //暂时不支持PHOTO_TEXT
                    return@setOnItemLongClickListener
                }
                Logger.debug(
                    TAG,
                    "longClick item: $position uuid:${
                        mMsgWithUser.msg?.uuid
                    }"
                )

                viewModel?.let { conv ->
                    conv.getCurrentUserInfo()?.let {
                        val context = requireContext()
                        var enableWithdraw = false
                        // 自己发送的消息在 5 分钟内可撤回
                        if (mMsgWithUser.msg.senderUid == AccountManager.getUid()) {
                            // 300000 ms is 5 minutes: a message inserted 299 s ago can still be
                            // withdrawn, one 301 s old cannot. The type must also be in
                            // canWithdrawTypeArray, and after that VIP_PRIVILEGE_SWITCH's
                            // msgWithdrawSwitch must be true, which counts as false when the
                            // config is absent.
                            val currentTime =
                                ServiceLocator.serviceFinder.getService(IUserService::class.java)!!.getNowTime()
                            enableWithdraw =
                                (currentTime - mMsgWithUser.msg.insertTime < 300000L)
                                        && IMDataRepository.canWithdrawTypeArray
                                    .contains(mMsgWithUser.msg.msgType)
                            if (enableWithdraw) {
                                enableWithdraw =
                                    AppConfigV2.getConfig(
                                        AppConfigKey.VIP_PRIVILEGE_SWITCH,
                                        VipPrivilegeSwitch::class.java
                                    )?.msgWithdrawSwitch
                                        ?: false
                            }
                        }
                        // Screenshot reading needs SENIOR VIP. Favouriting needs the own account
                        // to be the receiver and a sender that is not a system user.
                        val enableReadScreenshot = GenderHelper.hasVipLevel(UserVipLevel.SENIOR)
                        val enableFavorite = it.uid == mMsgWithUser.msg.recieveUid
                                && mMsgWithUser.user?.userType != 2
                        //长按点击 弹出框
                        chatLongClickPop = ChatLongClickPop(
                            context,
                            false,
                            enableWithdraw,
                            enableReadScreenshot,
                            enableFavorite,
                            LongClickActionOne(this, msgType, mMsgWithUser, view),
                            LongClickActionTwo(this, mMsgWithUser),
                            LongClickActionThree(this, mMsgWithUser),
                            LongClickActionFour(this, mMsgWithUser)
                        )
                        // The popup is measured first, then centred on the bubble. With a 300 px
                        // bubble and a 200 px popup the x offset is 50. The negative y offset
                        // lifts it by its own height, the bubble's height and 4 dp, so it opens
                        // above the bubble.
                        if (!chatLongClickPop.isShowing) {
                            chatLongClickPop.contentView.layoutDirection = View.LAYOUT_DIRECTION_LTR
                            chatLongClickPop.showMeasure()

                            val offset =
                                (view.width - chatLongClickPop.contentView.measuredWidth) / 2
                            val yOffset =
                                -(chatLongClickPop.contentView.measuredHeight + view.height + DimensionUtil.dpToPx(4F))

                            Logger.debug(TAG, "chatLongClickPop showAsDropDown")
                            chatLongClickPop.showAsDropDown(view, offset, yOffset, Gravity.CENTER)
                        }
                    }
                }
            }
        }
    }

    private var isMarked = false

    private var pendingMsgs: MutableList<Msg> = ArrayList()

    private fun registerNoticeBarObserver() {
        // The confession filter is set before the notice-bar observer. That observer follows the
        // view lifecycle and passes each value to onGiftBarVisibility.
        ServiceLocator.finder.find(IIMChatService::class.java)?.let { service ->
            service.setConfessionDataFilter(ChatConfessionGiftFilter())
            service.addNoticeBarObserver(viewLifecycleOwner) { b ->
                onGiftBarVisibility(b)
            }
        }
    }

    private fun refreshInvisibleStatus() {
        // The hidden-online icon follows InvisibleManager for the target uid, 0 when unknown.
        val targetUid = viewModel?.getTargetUid() ?: 0L
        Logger.info(logTag, "initInvisibleStatus with uid = $targetUid.")
        val isInvisible = InvisibleManager.isInvisible(targetUid)

        val iv = requireView().findViewById<ImageView>(R.id.iv_user_hide_online_status)
        iv.visibility = if (isInvisible) View.VISIBLE else View.GONE
    }

    private fun cancelAnimator() {
        // Listeners are removed before end(), so ending the set does not fire their end callbacks.
        animatorSet?.removeAllListeners()
        animatorSet?.end()
    }

    private fun onTopicUpdated(index: Int, topic: GirgirNotice.CustomizeImTopicV1) {
        // Sends the topic template through the view model, then reloads the messages.
        viewModel?.sendTemplate(index, topic)

        refreshWithUid()
    }

    private fun reportGenderEvent(event: String) {
        // Sends two reports. 20603/0029 carries own gender, empty when unknown. 52005/0004 carries
        // the event, a gender flag and the target uid. That flag is also read from the current
        // user's info: gender 0 gives "0", and anything else or no info gives "1".
        var gender = ""
        ServiceLocator.finder.find(IHiido::class.java)?.also { hiido ->
            ServiceLocator.finder.find(IUserService::class.java)?.also { userService ->
                userService.getCurrentUserInfo()?.also { info ->
                    gender = info.gender.toString()
                }
            }
            hiido.sendEvent("20603", "0029", gender)
        }

        val targetUserGender =
            if (ServiceLocator.finder.find(IUserService::class.java)?.getCurrentUserInfo()?.gender == 0) {
                "0"
            } else {
                "1"
            }


        ServiceLocator.finder.find(IHiido::class.java)?.also { hiido ->
            hiido.sendEvent(
                "52005",
                "0004",
                event,
                targetUserGender,
                (viewModel?.getTargetUid() ?: 0L).toString()
            )
        }
    }

    @MessageBinding
    fun showGiftBarByMessage(event: ShowWebViewDialogEvent) {
        // Overload for ShowWebViewDialogEvent. It opens the pay dialog for the target with source
        // SYSTEM_OR_SCHEME.
        ServiceLocator.finder.find(IPayUIService::class.java)?.let {
            it.showPayDialog(requireActivity(), toUid = viewModel?.getTargetUid(), paySource = IPaySource.SYSTEM_OR_SCHEME)
        }
    }

    @MessageBinding
    fun hideKeyBoardEvent(event: HideKeyBoardEvent) {
        // Collapses the keyboard panels.
        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.reset()
    }

    @MessageBinding
    fun intimacyDialogEvent(event: IntimacyDialogEvent) {
        // Same path as a tap on the intimacy row.
        showIntimateDialog()
    }

    @MessageBinding(scheduler = 0)
    fun onIMQueryFreeMsgNumEvent(event: IMQueryFreeMsgNumEvent) {
        // Recomputes the hint, since the free-message count picks between the free and normal
        // tips.
        updateInputHint()
    }

    @MessageBinding
    fun openCard(event: OpenCardEvent) {
        // Asks the view model for the profile card; the answer arrives through
        // businessCardLiveData and showUserProfileCard.
        viewModel?.fetchProfileCardInfo()
    }

    /**
     * Exposes the flipped-chat countdown job; null before the first countdown.
     */
    fun getScopeJob(): Job? = job

    private fun observeSvcStatus() {
        // Shows tv_net_error while the RPC status is not connected and hides it otherwise, writing
        // visibility only when it changes. The observer follows viewLifecycleOwner, so it stops
        // with the view.
        lifecycleScope.launch(Dispatchers.Main) {
            val rpcService = ServiceLocator.finder.find(IRPCService::class.java)
            rpcService?.svcStatusFlow
                ?.asLiveData()
                ?.observe(viewLifecycleOwner) {
                    val tv = requireView().findViewById<TextView>(R.id.tv_net_error)
                    if (!it.isConnected) {
                        if (tv.visibility != View.VISIBLE) {
                            tv.visibility = View.VISIBLE
                        }
                    } else if (tv.visibility != View.GONE) {
                        tv.visibility = View.GONE
                    }
                }
        }
    }

    override fun getTags(): String {
        return logTag
    }

    private var isChatHidden = false

    fun clickGuard(canShowOldStyle: Boolean) {
        // After the relation check, new-style relations open MutualGuardStateDialog; old-style
        // ones show GuardInfoDialog only when canShowOldStyle is true. Nothing happens until the
        // guard relation has loaded.
        viewModel?.checkRelationBeforeAction(this.context, true) {
            viewModel?.getGuardRelationLiveData()?.value?.let {
                if (it.enableNew) {
                    MutualGuardStateDialog().show(this.context)
                } else if (canShowOldStyle) {
                    val dialog = GuardInfoDialog()
                    dialog.setGuardInfo(viewModel?.targetUid ?:0, ServiceLocator.find(IUserService::class.java)?.getCurrentUserInfo()?.avatarUrl ?:"", viewModel?.userLiveData?.value?.avatarUrl ?:"", viewModel?.userLiveData?.value?.nickname ?:"", it)
                    dialog.show(this)
                }
            }
        }
    }

    fun clickInviteGuard() {
        // An empty or missing inviteList shows the prohibited toast first. Otherwise enableNew
        // picks the new dialog, or the old one answered through InviteGuardCallback.
        viewModel?.checkRelationBeforeAction(this.context, true) {
            viewModel?.getGuardRelationLiveData()?.value?.let {
                val enableNew = it.enableNew
                if(it.inviteList.isNullOrEmpty()) {
                    ToastUtil.show(R.string.im_guard_invited_prohibit)
                } else if(enableNew) {
                    NewInviteGuardDialog().show(this.context)
                } else {
                    InviteGuardDialog().apply {
                        setUid(viewModel?.targetUid ?:0)
                        setRelationResp(it)
                        setOnInviteListener(InviteGuardCallback(this@ChatFragment, enableNew))
                    }.show(this)
                }
            }
        }
    }

    fun setUnreadCount(count: Int) {
        // Stores its argument in chatFrom; onCreate passes the CHAT_FROM_KEY extra.
        this.chatFrom = count
    }

    fun getAdapter(): SimplePagingAdapter {
        return adapter
    }

    fun observeFlag() {
        // true shows the intimate-chat entry; see onIntimateChatVisible.
        viewModel?.getNoticeShownData()?.observe(this, Observer<Boolean> {
            onIntimateChatVisible(it)
        })
    }

    override fun getLayoutId(): Int = R.layout.im_layout_chat_fragment

    fun start1V1Chat(isVideoChat: Boolean,  from: VideoChatFrom?) {
        // Refuses without network, while a room is joined, or once the fragment is detached; each
        // refusal shows a toast. Otherwise it starts a video or audio 1v1 with the target,
        // defaulting the source to INVITE_FROM_IM.
        lifecycleScope.launch {
            if (!BooleanUtil.isNetworkAvailable()) {
                ToastUtil.show(R.string.network_error)
                return@launch
            }
            if (ServiceLocator.find(IVideoChatService::class.java)?.hasJoinRoom() == true || ServiceLocator.find(IVideoChatService::class.java)?.hasJoinRoom() == true || !isAdded) {
                ToastUtil.show(R.string.room_to_1v1)
                return@launch
            }
            Logger.info(TAG, "start1v1WithUid isVideoChat$isVideoChat")
            val businessType = if (isVideoChat) BusinessType.VIDEO_1V1 else BusinessType.AUDIO_1V1
            ServiceLocator.find(IVideoChatService::class.java)?.startChat(
                requireContext(),
                viewModel?.targetUid ?: 0,
                from?: VideoChatFrom.INVITE_FROM_IM,
                businessType
            )
        }

    }


    // Members the parts call and none of them defined.

    companion object {
        const val TAG = "ChatFragment"
    }

    @JvmName("viewModelOf")
    fun getViewModel() = viewModel

    @JvmName("logTagOf")
    fun getLogTag() = logTag

    fun getChatAdapter() = adapter

    /** The messages held back for a chat card, to resend once one is had. */
    fun getMsgList() = messages

    /** The page hears its bus messages while it exists. */
    private fun prepareObservers() = Sly.卵(this)

    fun refreshWithUid() {
        // Asks the view model to reload the message list for the current target.
        viewModel?.getMsgList()
    }

    /**
     * The uid is not used; it reloads the current chat.
     */
    private fun refreshUid(uid: Long) = refreshWithUid()

    private fun onRefreshRequested() = refreshMessages()

    private fun refreshAfterBuyCard() = refreshWithUid()

    private fun refreshUserState() {
        // Requests all user info for the target again.
        viewModel?.updateUser(IUserService.DataType.ALL_INFO)
    }

    private fun refreshMsgList(list: List<Msg>, notPopUpForNoChatCard: Boolean) = resendMsgForChatCard(list, notPopUpForNoChatCard)

    private fun updateMsgListDefault(list: List<Msg>) = resendMsgForChatCard(list, false)

    /** The no-card dialog's button: buys the card it offers, then resends the held messages. */
    private fun showNoChatCardToast(bean: NoChatCardToastBean) = buyCardAndResend(bean)

    /**
     * Clears the held messages whenever the no-card dialog closes.
     */
    private fun onDialogDismissClearMsgs(dialog: DialogInterface) = messages.clear()

    private fun onHomeRefreshTask(refresh: Boolean) {
        // IHomeService receives the activity, tab 0 and the refresh flag.
        ServiceLocator.find(IHomeService::class.java)?.navigateToHome(requireActivity(), 0, refresh)
    }

    /** Waits out the flipped chat's last day, then shows it ended. */
    private suspend fun flippedChatCountdown(countDownTime: Ref.LongRef) {
        // Resumes after the given time, then re-applies the view model's current flipped-chat
        // value.
        delay(countDownTime.element)
        onFlippedChatChanged(viewModel?.flippedChatLiveData?.value)
    }

    fun showFlippedChatDialog() = ChatFragmentInitFlippedChatAction(this)()

    private fun onFlippedChatOpened(toast: String) {
        if (toast.isNotEmpty()) ToastUtil.show(toast)
    }

    /** Invites the other user to open a flipped chat ([source] the entry). */
    private fun handleFlippedChat(source: String) {
        Logger.info(logTag, "handleFlippedChat $source")
        // The source is only logged; the view model sends the invite message.
        viewModel?.sendInviteImMsg()
    }

    private fun showIntimacyLevelExplainDialog() = showIntimacyLevelDialog()

    private fun showIntimacyCornerDialog(corner: ChatBusinessViewModel.IntimateCorner?) {
        // Dismisses the loading dialog from showIntimacyLevelDialog and keeps the new dialog in
        // intimateLevelDialog.
        dismissLoadingDialog2(context)
        intimateLevelDialog = IntimateLevelDialog().setData(corner).also { it.show(this) }
    }

    /** Sends the guard gift [guardId] to [uid] through the gift service. */
    private suspend fun sendGuardGiftTask(uid: Long, guardId: Long, uidList: List<Long>?, chargeType: Int, isOpenWealthCard: Boolean): RequestResult<Boolean> {
        // A missing gift service or gift is returned as Failure without sending anything.
        // suspendCoroutine turns the send callback into the result: loaded data resumes with
        // Success(true), and an error with a Failure carrying its message.
        val giftService = ServiceLocator.find(IGiftUIService::class.java) ?: return RequestResult.Failure(Exception("no gift service"))
        val gift = giftService.findGift(guardId.toInt(), 0) ?: return RequestResult.Failure(Exception("no gift $guardId"))
        return suspendCoroutine { continuation ->
            giftService.sendGift(requireActivity(), 0, gift, GirgirUser.UserInfo().apply { this.uid = uid }, 1, 0,
                callback = object : IDataCallback<ConsumeAndUseResponse> {
                    override fun onDataLoaded(data: ConsumeAndUseResponse) = continuation.resume(RequestResult.Success(true))

                    override fun onDataNotAvailable(error: Int, msg: String?) = continuation.resume(RequestResult.Failure(Exception(msg)))
                })
        }
    }

    private fun handleException(e: Exception?, from: String) {
        // A null exception or message shows an empty toast.
        Logger.info(logTag, "$from failed: ${e?.message}")
        ToastUtil.show(e?.message ?: "")
    }

    fun showGiftDialog(from: String, tab: GiftDialogTab? = null) = showGiftBar(from, tab, false)

    fun setVideoChatFromDefault(isVideoChat: Boolean) = start1V1Chat(isVideoChat, VideoChatFrom.INVITE_FROM_IM)

    /** The free video voucher is offered while its tip is among the shown messages. */
    private fun updateFreeVoucher(shown: List<DifferData>?) {
        // Only a SYSTEM_MSG row among those passed in triggers the voucher check; null or no such
        // row does nothing.
        if (shown?.any { (it as? MsgWithUser)?.msg?.msgType == MsgType.SYSTEM_MSG } == true) viewModel?.checkFreeVideoVoucher()
    }

    fun pasteTopic(index: Int, topic: GirgirNotice.CustomizeImTopicV1) {
        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.pasteTemplate(index, topic)
    }

    private fun updateTopic(index: Int, topic: GirgirNotice.CustomizeImTopicV1) = onTopicUpdated(index, topic)

    private fun sendTopicMessage(index: Int, topic: GirgirNotice.CustomizeImTopicV1) = onTopicUpdated(index, topic)

    private fun openGameUrl(url: String) {
        ServiceLocator.find(IUriService::class.java)?.openUrl(url)
    }

    private fun onUserInfoLoaded(userInfo: GirgirUser.UserInfo?) = updateInputHint()

    /** The guard entry's invite button. */
    private fun resetUi() = clickInviteGuard()

    /** A tap on the guard entry. */
    private fun setChatHiddenDefault() = clickGuard(true)

    private fun scrollToLatestMessage() {
        // Scrolls to the last adapter position, itemCount - 1.
        view?.findViewById<ChatRecyclerView>(R.id.rv_chat)?.scrollToPosition(adapter.itemCount - 1)
    }

    /** A banner page: the activity's icon. */
    private fun getCBViewHolderCreator() = object : CBViewHolderCreator<GirgirLiveplay.GameplayAndActivityDetail> {
        // Each page is a bare ImageView; updateUI loads the activity's icon into it.
        override fun createView(context: Context): View = ImageView(context)

        override fun updateUI(view: View, position: Int, data: GirgirLiveplay.GameplayAndActivityDetail) =
            GlideUtilsKt.loadImage(view as ImageView, data.icon)
    }

    /** The topic button: the topic panel (the user's topics); a topic chosen there is the button's choice. */
    private fun onKeyboardOutViewClick(view: View) {
        // Builds a callback that delegates to the keyboard's current callback, except
        // onClickTopic, which hands the pick to the tapped QuickReplyView. Without a keyboard
        // callback nothing opens.
        val keyboard = requireView().findViewById<EmoticonsKeyBoard>(R.id.keyboard).keyChangedCallBack ?: return
        val callback = object : EmoticonsKeyBoard.IKeyBoardCallback by keyboard {
            override fun onClickTopic(index: Int, topic: GirgirNotice.CustomizeImTopicV1) {
                (view as QuickReplyView).onTopic(index, topic)
            }
        }
        TopicQuickReplyDialog(callback, viewModel?.targetUid ?: 0L).show(this)
    }

    private fun keyboardOutCallback(source: Int, topic: GirgirNotice.CustomizeImTopicV1) = onTopicClick(source, topic)

    private fun keyboardReplyCallback(reply: String) {
        // Sends the quick reply as plain text.
        viewModel?.sendText(reply)
    }

    private fun reportGender(reply: String) = reportGenderEvent("1")

    private fun handleJumpUrlTask(url: String, viewModel: ChatBusinessViewModel?) {
        // Reports the opened URL with the target uid, 0 when there is none.
        ServiceLocator.find(IHiido::class.java)?.sendEvent("20701", "0040", url, "${viewModel?.targetUid ?: 0L}")
    }

    /** Uploads the picked photo (already shown) and sends it to the other user with its CDN address. */
    private fun sendPhotoMsg(msg: Msg, fragment: ChatFragment) {
        // The message is already shown locally. sendUploaded gets the local path, and the uploaded
        // address is written into imageInfo.url.
        val image = msg.imageInfo ?: return
        viewModel?.sendUploaded(msg, image.path, true) { image.url = it }
    }

    /** Sends the video with its cover (its first frame, put on the CDN first; none when no frame can be read). */
    private fun sendVideoMsg(msg: Msg, fragment: ChatFragment) {
        // The frame at time 0 becomes a JPEG cover at quality 80 in the cache dir, so
        // "/sd/clip.mp4" gives "clip_cover.jpg". The retriever is released in finally. When no
        // frame can be read, the video is sent without a cover; otherwise the cover's URL is set
        // as both cover and thumb before sending.
        val video = msg.videoInfo ?: return
        val send = { viewModel?.sendUploaded(msg, video.path, false) { video.videoUrl = it } }
        val retriever = MediaMetadataRetriever()
        val frame = try {
            retriever.setDataSource(video.path)
            retriever.getFrameAtTime(0)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
        if (frame == null) {
            send()
            return
        }
        val cover = java.io.File(requireContext().cacheDir, java.io.File(video.path).nameWithoutExtension + "_cover.jpg")
        cover.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        viewModel?.upload(cover.path, true) { url ->
            video.coverUrl = url
            video.coverThumbUrl = url
            send()
        }
    }

    /** A tap on the anti-fraud tips opens their page. */
    private fun onPunishClick(view: View) {
        // An empty ANIT_FRAUD_TIP config opens nothing.
        AppConfigV2.getString(AppConfigKey.ANIT_FRAUD_TIP).takeIf { it.isNotEmpty() }?.let { openGameUrl(it) }
    }

    private fun setItemListeners() = setItemClickListener()

    /** The menu: block the other user. */
    private fun onControlDialogClick(view: View) {
        // Blocking runs only after the user confirms the dialog.
        CommonDialog.Builder()
            .content(getString(R.string.im_block_confirm))
            .confirmListener(object : CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() {
                    viewModel?.blockFollow(requireContext())
                }
            })
            .build().show(requireActivity())
    }

    private fun onIntimacyClick(view: View) = showIntimateDialog()

    private fun onBackClick(view: View) {
        activity?.finish()
    }

    private fun onKeyboardResetClick(view: View) {
        this.view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.reset()
    }

    private fun onKeyboardCloseClick(view: View) = onKeyboardResetClick(view)

    private fun initOtherViews() {
        observeSvcStatus()
        showAntiFraudTips()
    }

    private fun updateNextUnreadList(list: List<Long>?) {
        // A null list is passed on as empty.
        view?.findViewById<NextUnreadView>(R.id.next_unread_view)?.setUnreadList(list ?: emptyList())
    }

    private fun onFreeMsgNumChanged(num: Int?) = updateInputHint()

    private fun onChatHideChanged(hidden: Boolean?) {
        // Only an explicit true marks the chat hidden.
        isChatHidden = hidden == true
    }

    /** The time a page load started (0 when none loads). */
    private fun onLoadStateChanged(loadState: CombinedLoadStates, loadingData: Long): Long =
        if (loadState.refresh is LoadState.Loading) System.currentTimeMillis() else 0L

    /** The list shrank (the keyboard opened): the newest message stays in sight. */
    private fun onChatLayoutChanged(enableImFastScroll: Int, loadingData: Long, v: View, left: Int, top: Int, right: Int, bottom: Int,
                                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Example: the list's bottom moving from 1800 to 1200 px while no refresh is loading posts
        // a scroll to the newest row. A growing list, or a shrinking one during a refresh, does
        // nothing.
        if (bottom < oldBottom && loadingData == 0L) v.post { scrollToLatestMessage() }
    }

    private fun onTargetUserChanged(user: User?) {
        // Renders the user, lets the view model check the VIP guide, then re-offers the current
        // activities.
        onUserUpdated(user)
        viewModel?.checkVipGuide(user)
        // The banner waits for the user (initActivityBanner ignores activities that come first).
        onActivitiesChanged(viewModel?.getGameplayLiveData()?.value)
    }

    private fun updateMissionProgress(progress: SpfMission.MissionProgressMsg?) {
        Logger.info(logTag, "mission progress ${progress?.missionDetailProgressMsgList?.size}")
    }

    private fun onUserIntimacyChanged(intimacy: GirgirNotice.UserIntimacy?) = showUserIntimacy(intimacy)

    private fun onActivitiesChanged(activities: List<GirgirLiveplay.GameplayAndActivityDetail>?) = initActivityBanner(activities ?: emptyList())

    private fun onImGamesChanged(games: List<GirgirLiveplay.GameplayAndActivityDetail>?) {
        Logger.info(logTag, "im games ${games?.size}")
    }

    /** The couples answer (it writes one's own look to the user service): the rows are drawn again with it. */
    private fun onLevelChanged(level: Int?) {
        Logger.info(logTag, "couples level $level")
        // Redraws every row, since the rows read the new data.
        getAdapter()?.notifyDataSetChanged()
    }

    private fun onHotTopicsChanged(topics: List<String>?) {
        Logger.info(logTag, "hot topics ${topics?.size}")
    }

    /** The other user answered: the reply timer stops. */
    private fun onSessionReceiveMsgCount(count: String) {
        // The count string itself is not used here.
        viewModel?.stopReplyTimer()
    }

    private fun onFreeVideoTimeChanged(hasFreeTime: Boolean?) {
        // Only true shows the free-video tips; null and false hide them.
        view?.findViewById<View>(R.id.view_free_video_tips)?.visibility = if (hasFreeTime == true) View.VISIBLE else View.GONE
    }

    /**
     * The voucher stream drives the same tips view as free video time.
     */
    private fun onFreeVideoVoucherChanged(show: Boolean?) = onFreeVideoTimeChanged(show)

    /** The guard entry shows the guard of the answer (status 1), and hides without one. */
    private fun onGuardRelationChanged(relation: com.girgir.proto.relation.nano.Guard.QueryGuardRelationResp?) {
        view?.findViewById<GuardEntranceView>(R.id.gv_guard)?.guardUid = relation?.takeIf { it.status == 1 }?.guardUid ?: 0L
    }

    private fun onGuardBadgeChanged(badge: String?) {
        // A null badge is passed on as it is.
        view?.findViewById<GuardEntranceView>(R.id.gv_guard)?.badge = badge
    }
}

/**
 * 邀请守护回调
 * @param chatFragment ChatFragment
 */
class InviteGuardCallback(chatFragment: ChatFragment, private val enableNew: Boolean) : InviteGuardDialog.OnInviteListener {

    /**
     * Held weakly so the dialog's listener does not keep the fragment alive; if the fragment has
     * been collected, the invite is dropped.
     */
    private val weakReference = WeakReference(chatFragment)

    override fun onInvite(guardGiftInfo: com.girgir.proto.relation.nano.Guard.GuardGiftInfo?) {
        // Forwards the chosen gift info, with the enableNew flag fixed when the dialog was built.
        weakReference.get()?.let { ChatFragmentInviteGuardCallback(it, enableNew)(guardGiftInfo) }
    }

}
