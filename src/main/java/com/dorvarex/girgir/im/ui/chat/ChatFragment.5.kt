package com.dorvarex.girgir.im.ui.chat

import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.dorvarex.girgir.commonresource.util.ResourceStrings
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.ViewMarginUtil
import com.dorvarex.girgir.framework.util.isTrue
import com.dorvarex.girgir.framework.widget.adapters.LinearLayoutManagerWrapper
import com.dorvarex.girgir.framework.widget.setOnClick
import com.dorvarex.girgir.framework.widget.banner.ConvenientBanner
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.TextInfo
import com.dorvarex.girgir.im.data.entity.info.ImUserCallbackInfoConfig
import com.dorvarex.girgir.im.ui.audio.QuickReplyView
import com.dorvarex.girgir.im.ui.chat.keyboard.DynamicView
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsEditText
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.chat.keyboard.FirstRecordSendView
import com.dorvarex.girgir.im.ui.chat.keyboard.KeyBoardOutFunctionView
import com.dorvarex.girgir.im.ui.chat.keyboard.record.FirstRecordView
import com.dorvarex.girgir.im.ui.widget.GuardEntranceView
import com.dorvarex.girgir.schemalaunch.IUriService
import executor.TaskExecutor
import gender.GenderHelper
import log.Logger
import service.ServiceLocator

class ChatFragment : AbsBaseFragment() {
    private lateinit var logTag: String
    private var isDialogShown: Boolean = false

    private var chatFrom: Int = 0

    private var viewModel: ChatBusinessViewModel? = null

    private var callbackConfig: ImUserCallbackInfoConfig? = null

    /**
     * Sets the chat input hint: cleared while [isDialogShown], otherwise the configured guide
     * for non-male users, or the free / normal send message tips.
     */
    private fun updateInputHint() {
        // While a dialog is shown, the hint stays empty until this runs again with isDialogShown
        // false.
        if (isDialogShown) {
            view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)
                    ?.findViewById<EmoticonsEditText>(R.id.et_chat)?.hint = ""
            view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)
                    ?.findViewById<EmoticonsEditText>(R.id.et_chat)
                    ?.setHintTextColor(Color.parseColor("#bbbbbb"))
        } else {
            // With no view model, the hint is left as it was.
            viewModel?.let { model ->
                val targetUid = model.targetUid
                if (!GenderHelper.isMale()) {
                    val hintGuide = AppConfigV2.getString(AppConfigKey.FEMALE_CHAT_HINT_GUIDE)
                    if (!hintGuide.isNullOrEmpty()) {
                        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)
                                ?.findViewById<EmoticonsEditText>(R.id.et_chat)?.hint = hintGuide
                        // A non-empty configured guide for non-male users takes priority, and the
                        // free or normal send tips are then not set.
                        return
                    }
                }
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
        // Nothing is sent when no callback config is loaded.
        callbackConfig?.run {
            val msg = Msg(toUid)
            msg.textInfo = TextInfo(oldVersionContent)
            msg.imBizType = 10
            msg.imUserCallbackInfo = convertToImUserCallbackInfo()
            viewModel?.sendMessage(msg, true)
        }
    }

    /**
     * Scrolls the chat list to the newest message, right away or after [delayMillis].
     */
    private fun scrollToLatest(delayMillis: Long) {
        // Skips the call when the fragment is not attached. For the delayed path, this is checked
        // only when the scroll is scheduled.
        if (!isAdded) return
        // A zero delay jumps straight to position 0, which this list treats as the newest message.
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
        val size = activities.size
        var currentUser = viewModel?.getUserLiveData()?.value
        // Without a loaded user, the banner container keeps whatever state it had and is not
        // hidden.
        if (currentUser == null) {
            Logger.d(logTag, "initActivityBanner on null user, ignored.")
            return
        }
        Logger.d(logTag, "activities items = ${activities.toString()}")
        if (size != 0 && viewModel?.shouldShowBanner().isTrue()) {
            var params = (requireView().findViewById<View>(R.id.im_activities_banner_container)
                .layoutParams as? RelativeLayout.LayoutParams)
            // Gender 0 gets a 105 dp bottom margin and any other value gets 145 dp. The layout is
            // requested again so the new margin applies.
            val isMale = viewModel?.currentUserInfo?.gender == 0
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
            banner.setPages({ getCBViewHolderCreator() }, activities)
                    .setPageIndicator(resId, DimensionUtil.dpToPx(2f))
                    .startTurning(5000) //设置自动切换（同时设置了切换时间间隔）
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
            banner.setOnItemClickListener {
                onActivityClick(activities, it)
            }
            // Auto-turning was started above for every list, so a single page is stopped, made
            // non-looping and shown without indicator dots.
            if (size == 1){
                banner.stopTurning()
                banner.setCanLoop(false)
                banner.setPointViewVisible(false)
            }
            requireView().findViewById<ImageView>(R.id.im_activities_banner_close).setOnClick {
                requireView().findViewById<View>(R.id.im_activities_banner_container).visibility = View.GONE
                // Closing hides the container, tells the view model, and then reports the click
                // event.
                viewModel?.closeBanner()
                ServiceLocator.finder.find(IHiido::class.java)?.sendEvent("20701", "0038")
            }
        } else {
            // An empty list, or a view model that does not allow the banner, hides the container.
            requireView().findViewById<View>(R.id.im_activities_banner_container).visibility = View.GONE
        }
    }

    private fun initKeyboardOutView() {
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
        requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)
                .updateQuickReplyData {
                    this.reportGender(it)
                    viewModel?.showFlippedChatDefault(context) {
                        keyboardReplyCallback(it)
                    }
                    // After a quick reply, the chat list's margin goes back to 0. The 60 dp margin
                    // below is applied only if the quick reply list is visible during setup.
                    ViewMarginUtil.setMargin(requireView().findViewById<ChatRecyclerView>(R.id.rv_chat), 0f)
                }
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
        // Opening the sweet kiss dialog from chat marks its source as im.
        if (Uri.parse(urlCopy).host == ServiceLocator.finder.find(IUriService::class.java)?.getSweetKissDialogHost()) {
            urlCopy = "$urlCopy?from=im"
        }
        if (Uri.parse(urlCopy).host == ServiceLocator.finder.find(IUriService::class.java)?.getSendUserCallbackMsgHost()) {
            urlCopy = "$urlCopy${if (urlCopy.contains("?")) "&" else "?"}uid=${viewModel?.targetUid
                    ?: 0}"
        }
        // The background task and the opener both get the rewritten URL, so both host checks above
        // must run before these two calls.
        TaskExecutor.execute { handleJumpUrlTask(urlCopy, viewModel) }
        ServiceLocator.finder.find(IUriService::class.java)?.openUrl(urlCopy)
    }

}
