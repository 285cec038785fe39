package com.dorvarex.girgir.im.ui.chat

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.SimpleItemAnimator
import com.duowan.voice.videochat.api.VideoChatFrom
import com.girgir.proto.nano.GirgirNotice
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.setOnSingleClickListener
import com.dorvarex.girgir.framework.widget.dialog.LoadingDialogV2Utils
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.entity.NoChatCardToastBean
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.chat.keyboard.KeyBoardOutFunctionView
import com.dorvarex.girgir.im.ui.chat.keyboard.NextUnreadView
import com.dorvarex.girgir.im.ui.widget.ChatBackgroundView
import com.dorvarex.girgir.im.ui.widget.ChatFreeVideoTipsView
import com.dorvarex.girgir.im.util.TopicUtil
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.yy.hiidostatis.defs.obj.Property
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ufede
import log.Logger
import service.ServiceLocator

/**
 * @Description 单聊聊天页面
 */
class ChatFragment : AbsBaseFragment() {

    private lateinit var logTag: String
    var chatFrom: Int = 0

    private var viewModel: ChatBusinessViewModel? = null
    var animatorSet: AnimatorSet? = null

    fun onTopicClick(index: Int, topic: GirgirNotice.CustomizeImTopicV1) {
        // Read once so the branch taken and the value reported at the end always agree.
        val sendDirectly = TopicUtil.isSendDirectly()
        if (sendDirectly) {
            sendTopicMessage(index, topic)
        } else {
            Logger.debug(logTag, "paste $index")
            view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.pasteTemplate(index, topic)
        }
        // Sent on both paths: "1" when the topic was sent directly, "2" when it was only pasted
        // into the keyboard.
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("59007", "0002", if (sendDirectly) "1" else "2")
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        // A null viewModel counts as not privileged and takes the else branch.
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
        // The adapter is attached before the first list is submitted, so the empty list is drawn
        // through it.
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

        initKeyboard()

        // Needs viewModel to be set by this point, because the `!!` calls below throw on null.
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
        LoadingDialogV2Utils.showLoadingDialog2(context)
        lifecycleScope.launch(ufede.ﶻ()) {
            // resp is null when viewModel is null, and that null is still passed to
            // showIntimacyCornerDialog.
            val resp = viewModel?.queryIntimateLevelData()
            Logger.info(logTag, "showIntimacyLevelDialog ${resp?.resp1 != null}")
            withContext(ufede.卵()) {
                showIntimacyCornerDialog(resp)
            }
        }
    }

    /**
     * Does nothing for a null view. Each call replaces animatorSet with a new set.
     */
    fun shakeView(view: View?) {
        view?.let {
            animatorSet = AnimatorSet()
            // The view swings 15px to each side. One cycle takes 120ms and repeatCount 4 gives 5
            // cycles, about 600ms in all.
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
        // When the config flag is off, no observers or click listeners are registered.
        if (!AppConfigV2.getBoolean(AppConfigKey.IM_NEXT_UNREAD_ENABLE)) {
            return
        }
        // Both observers are bound to the fragment's lifecycle and stop when it is destroyed.
        viewModel?.getUidList()?.observe(this) { list ->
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
                            // Skips scrolling while the activity is finishing or destroyed. The
                            // cast assumes the host is ChatActivity.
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
        Logger.info(logTag, "buy card toResend")
        activity?.let {
            LoadingDialogV2Utils.showLoadingDialog2(it, cancelable = false)
            lifecycleScope.launch(ufede.ﶻ()) {
                // A null result, for example when viewModel is null, is handled like a failed
                // purchase.
                val result = viewModel?.buyChatCard(bean)

                //等待两秒再拉取消息
                delay(2000L)
                // Started as a separate coroutine so the refresh does not hold up the toast and
                // resend below. lifecycleScope runs it on the main thread.
                lifecycleScope.launch {
                    refreshAfterBuyCard()
                }

                // Both branches run only after the two-second wait, so the user sees the result
                // toast about 2s after buying.
                if (result == true) {
                    ToastUtil.showToast("兑换成功")
                    // Copied before clearing, so updateMsgListDefault receives the pending
                    // messages even though toResendList is emptied.
                    val tempList = java.util.ArrayList(toResendList)
                    toResendList.clear()

                    Logger.info(logTag, "buy card toResend list.size:${tempList.size}")
                    updateMsgListDefault(tempList)
                } else {
                    // When the purchase fails, the pending messages are dropped rather than
                    // resent.
                    toResendList.clear()
                    ToastUtil.showToast("兑换失败")
                }
            }
        }
    }

}
