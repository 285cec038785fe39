package com.dorvarex.girgir.im.ui.chat

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.ViewMarginUtil
import com.dorvarex.girgir.framework.widget.banner.ConvenientBanner
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.entity.ImageInfo
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.MsgStatus
import com.dorvarex.girgir.im.data.entity.SystemMsgInfo
import com.dorvarex.girgir.im.data.entity.TextInfo
import com.dorvarex.girgir.im.data.entity.VideoInfo
import com.dorvarex.girgir.im.data.entity.info.ImUserCallbackInfoConfig
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.chat.keyboard.KeyBoardOutFunctionView
import com.dorvarex.girgir.im.ui.chat.keyboard.NextUnreadView
import com.dorvarex.girgir.im.util.span.ImTipMessages
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogTab
import com.dorvarex.girgir.commonresource.widget.ConfessionGiftScrollBar
import com.yy.imagepicker.image.bean.ImageItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import cache.CacheManager
import account.AccountManager

class ChatFragment : AbsBaseFragment() {

    private var viewModel: ChatBusinessViewModel? = null
    private var callbackConfig: ImUserCallbackInfoConfig? = null

    /**
     * 是否键盘显示
     */
    private var isDialogShown = false

    private val logTag = ""


    /** 拉起或收起键盘时对各工具栏做 UI 更新 */
    fun updateLayoutForKeyboard(isKeyboardShown: Boolean) {
        // The flag is stored before the views change so that later readers see the new keyboard
        // state.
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
            // Null banner data counts as empty, so the banner stays hidden until it has items and
            // the view model allows it.
            val activitiesBannerList = requireView().findViewById<ConvenientBanner>(R.id.im_activities_banner).datas
            if ((activitiesBannerList?.size ?: 0) > 0 && BooleanUtil.isTrue(viewModel?.getShouldShowBanner())) {
                requireView().findViewById<FrameLayout>(R.id.im_activities_banner_container).isVisible = true
            } else {
                requireView().findViewById<FrameLayout>(R.id.im_activities_banner_container).isVisible = false
            }
            // 1. 键盘关闭时显示 ll_model 和 next_unread_view
            val llModel = requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<ConstraintLayout>(R.id.ll_model)
            llModel?.isVisible = true
            val nextUnreadView = requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<NextUnreadView>(R.id.next_unread_view)
            nextUnreadView?.isVisible = true

            // The margin is 10 dp plus the keyboard's height increment, e.g. at density 3 with an
            // increment of 30 px: 30 + 30 = 60 px.
            val height = requireView().findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.heightIncrement
            if (height != null) {
                ViewMarginUtil.setBottomMargin(
                    requireView().findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)?.findViewById<ConstraintLayout>(R.id.ll_model),
                    DimensionUtil.instance.dpToPx(10) + height
                )
            }
        }

        // The input hint is refreshed in both branches.
        updateInputHint()
    }

    /** 发送已选择的图片或视频文件  */
    fun sendPickedMedia(picks: MutableList<ImageItem>) {
        for (image in picks) {
            Logger.debug(
                logTag,
                "parsePhoto " + image.mimeType + " " + image.path + " " + image.size
            )
            // A mime type that is neither image, gif nor video is skipped without any message.
            if (image.mimeType.startsWith("image") ||
                image.mimeType.contains("gif")
            ) {
                // The limit is 50 * 1024 = 51200. Returning here ends the whole loop: earlier
                // picks are already sent and later picks are dropped.
                if (image.size > 50 * 1024) {
                    Logger.debug(logTag, "parsePhoto img size too big")
                    ToastUtil.showToast(R.string.im_send_image_too_big)
                    return
                }

                // With no view model the target falls back to 0L.
                val msg = Msg(viewModel?.targetUid ?: 0L)
                msg.imageInfo =
                    ImageInfo(image.path, image.path, image.width, image.height)
                msg.status = MsgStatus.SENDING
                viewModel?.sendMsg(msg, false) { localMsg ->
                    Logger.debug(logTag, "parsePhoto sendMsg photo")

                    // The upload runs in lifecycleScope on Main, so it is cancelled if the
                    // fragment is destroyed before the local message comes back.
                    lifecycleScope.launch(Dispatchers.Main) {
                        sendPhotoMsg(localMsg, this@ChatFragment)
                    }
                }
            } else if (image.mimeType.startsWith("video")) {
                val msg = Msg(viewModel?.targetUid ?: 0L)
                // The 50 and 100 dp values are initial sizes; the cover size is then overwritten
                // with the picked item's real width and height.
                msg.videoInfo = VideoInfo(
                    image.path, "", "",
                    DimensionUtil.instance.dpToPx(50f),
                    DimensionUtil.instance.dpToPx(100f)
                )
                msg.videoInfo?.coverWidth = image.width
                msg.videoInfo?.coverHeight = image.height
                msg.status = MsgStatus.SENDING
                viewModel?.sendMsg(msg, false) { localMsg ->
                    Logger.debug(logTag, "parsePhoto sendMsg video")
                    lifecycleScope.launch(Dispatchers.Main) {
                        sendVideoMsg(localMsg, this@ChatFragment)
                    }
                }
            }
        }
    }

    fun sendQuickReplyCallbackMsg() {
        val uid = viewModel?.targetUid ?: 0L
        Logger.debug(logTag, "quickReplyToUserCallbackMsg uid:$uid config:$callbackConfig")

        // A target uid of 0 means the chat partner is unknown, so nothing is sent.
        if (uid == 0L) {
            ToastUtil.showToast("用户信息异常，请退出重进")
            return
        }
        // A missing config starts a reload and returns; the user has to trigger the reply again
        // once it arrives.
        if (callbackConfig == null) {
            ToastUtil.showToast("召唤玩法信息缺失，请重试...")
            viewModel?.getIMGames()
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
        val iIMChatService = ServiceLocator.instance.getService(IIMChatService::class.java)
        // Without the service, neither the bar nor the event is set up, and the event needs
        // current user info as well.
        if (iIMChatService != null) {
            iIMChatService.setConfessionGiftDataSource(requireView().findViewById<ConfessionGiftScrollBar>(R.id.im_confession_gift_bar))
            requireView().findViewById<ConfessionGiftScrollBar>(R.id.im_confession_gift_bar).initShow()
            ServiceLocator.instance.getService(IUserService::class.java)?.currentUserInfo?.apply {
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
        // The network check comes first, so the relation check and panel only run online.
        if (!BooleanUtil.isNetworkAvailable()) {
            ToastUtil.showToast(R.string.network_error)
            return
        }
        viewModel?.checkRelationBeforeAction(context, true) {
            viewModel?.showGiftBarCallback(this, from, targetTab, isSendBack)
        }
    }


    fun showIntimateTip(action: Int) {
        // Tips are only considered when FLIPPED_CHAT_OPEN is exactly 1, the target's gender is 1,
        // the current user's gender is 0, and flipped chat is not active.
        if (AppConfigV2.instance.getInt(AppConfigKey.FLIPPED_CHAT_OPEN) == 1) {
            val userInfo = viewModel?.getUserLiveData()?.value
            val sex = userInfo?.gender  //1 男 0 女
            if (sex == 1) {
                val gender = ServiceLocator.instance?.getService(
                    IUserService::class.java
                )?.currentUserInfo?.gender  //1男，0女
                if (gender == 0) {
                    if (viewModel?.isFlippedChatActive() == false) {
                        val key =
                            "hasAddIntimateTipTime${AccountManager.currentUid()}${viewModel?.targetUid}"
                        Logger.debug(logTag, "intimateTipTimeKey $key")
                        // Action 3 moves the per-pair flag from 0 to 1 and action 10 moves it from
                        // 1 to 2, so each tip is sent at most once, and the action-10 tip only
                        // follows an earlier action-3 tip.
                        when (action) {
                            3 -> {
                                val prefsCache = CacheManager.instance
                                // Without a config store the value is null and never equals 0, so
                                // no tip is sent.
                                val value = prefsCache.getConfig()?.getInt(key, 0)
                                if (value == 0) {
                                    Logger.debug(logTag, "intimateTipTimeKey $key value:0")
                                    prefsCache.getConfig()?.putInt(key, 1)
                                    viewModel!!.targetUid.let { uid ->
                                        val msg = Msg(uid)
                                        val inviteFlippedChatTip = ImTipMessages.instance.inviteFlippedChatTip(
                                            viewModel?.getFlippedChatConfig()?.value?.beOpenCoinReward ?: 2000,
                                            viewModel?.getFlippedChatConfig()?.value?.missionCoinReward ?: 3000
                                        )
                                        msg.systemMsgInfo = SystemMsgInfo(
                                            null,
                                            inviteFlippedChatTip,
                                            1,
                                            null
                                        )
                                        viewModel?.sendMsg(msg)
                                    }
                                }
                            }
                            10 -> {
                                val prefsCache = CacheManager.instance
                                // A missing config reads as 0 here, which also sends nothing.
                                val value = prefsCache.getConfig()?.getInt(key, 0) ?: 0
                                if (value == 1) {
                                    Logger.debug(logTag, "intimateTipTimeKey $key value:1")
                                    prefsCache.getConfig()?.putInt(key, 2)
                                    viewModel!!.targetUid.let { uid ->
                                        val msg = Msg(uid)
                                        val inviteFlippedChatTip = ImTipMessages.instance.inviteFlippedChatTip(
                                            viewModel?.getFlippedChatConfig()?.value?.beOpenCoinReward ?: 2000,
                                            viewModel?.getFlippedChatConfig()?.value?.missionCoinReward ?: 3000
                                        )
                                        msg.systemMsgInfo = SystemMsgInfo(
                                            null,
                                            inviteFlippedChatTip,
                                            1,
                                            null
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

}
