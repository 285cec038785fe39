package com.dorvarex.girgir.im.ui.chat

import account.AccountManager
import android.content.Context
import android.net.ConnectivityManager
import android.view.Gravity
import android.view.View
import com.dorvarex.girgir.commonresource.mediapreview.MediaEntry
import com.dorvarex.girgir.commonresource.mediapreview.PreviewActivity
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.paging.adapter.PagingAdapter
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.config.VipPrivilegeSwitch
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.entity.MsgType
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.dialog.ChatLongClickPop
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.profile.api.UserVipLevel
import com.dorvarex.girgir.revenue.gift.beans.GiftDialogTab
import com.norvino.voicegroup.api.IGroupNavigationService
import com.yy.hiidostatis.defs.obj.Property
import gender.GenderHelper
import log.Logger
import service.ServiceLocator

class ChatFragment : AbsBaseFragment() {

    private var viewModel: ChatBusinessViewModel? = null

    private lateinit var chatLongClickPop: ChatLongClickPop

    private val adapter by lazy {
        object : PagingAdapter<MsgWithUser?>(this, DiffMsg, false) {}
    }

    // 会话列表的点击、子控件点击与长按监听
    private fun setItemClickListener() {
        // Tapping the list outside an item closes the keyboard.
        view!!.findViewById<ChatRecyclerView>(R.id.rv_chat).setOnClickListener(this::onKeyboardCloseClick)
        adapter.setOnItemClickListener { adapter: PagingAdapter<*>, view: View, position: Int ->

            Logger.debug(TAG, "setOnItemClickListener() position: $position")
            // Any item tap resets the emoticon keyboard before the tap is handled.
            this@ChatFragment.view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.reset()
            // This matches only while the adapter's view type equals the MsgType ordinal, so
            // reordering MsgType changes which items open the profile.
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
                    ServiceLocator.serviceFinder.getService(IUserService::class.java)?.currentUserInfo?.gender?.toString()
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
                    // Male users open the normal gift tab, all others the gold tab.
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
                    if (userCallbackInfo != null &&
                        userCallbackInfo.userCallbackState == 1
                    ) {
                        // Only the receiver of a callback message in state 1 refreshes the user
                        // state. The sender's tap does nothing.
                        if (data.msg.recieveUid == AccountManager.getUid()) {
                            refreshUserState()
                        }
                    }
                }

                R.id.cl_groupchat_root -> {
                    if (position >= 0 && position < adapter.itemCount) {
                        val imGroupMsgData = adapter.getData(position) as MsgWithUser
                        // Navigation happens only for FAMILY_INVITE messages that carry group chat
                        // info.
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
                    // When gender is missing, toString on the null value sends the text "null".
                    property.putString(
                        "key2",
                        ServiceLocator.serviceFinder.getService(
                            IUserService::class.java
                        )?.currentUserInfo?.gender.toString()
                    )
                    ServiceLocator.serviceFinder.getService(IHiido::class.java)
                        ?.sendEvent(
                            "20603",
                            "0013",
                            property
                        )

                    (adapter.getData(position) as MsgWithUser).let {
                        if (it.msg.msgType == MsgType.VIDEO) {
                            val paidVideiInfo = it.msg.paidVideoRecordData
                            // Paid videos still flagged for payment go to the payment flow instead
                            // of playing.
                            if (paidVideiInfo != null && paidVideiInfo.needShowVideoPaidFlag) {
                                viewModel?.payForVideoImMsg(
                                    it.msg,
                                    PayVideoAction(this)
                                )
                            } else {
                                // The play event is reported only for videos sent by someone else.
                                if (it.msg.senderUid != AccountManager.getUid()) {
                                    val isMale = ServiceLocator.serviceFinder.getService(
                                        IUserService::class.java
                                    )?.currentUserInfo?.gender == 1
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
                                // The preview gets a single entry and opens at index 0. Missing
                                // video fields become empty strings.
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
                    // The position can be out of range, such as -1 when the holder is no longer
                    // bound, so it is checked before getData.
                    if (!(position >= 0 && position < adapter.itemCount)) {
                        return@setOnItemChildClickListener
                    }
                    if (context == null) {
                        Logger.debug(TAG, "context is null")
                        return@setOnItemChildClickListener
                    }
                    // activeNetworkInfo is null when there is no network, and that case counts as
                    // disconnected.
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

                    // The resend runs as a callback of showFlippedChatDefault, with the position
                    // captured at tap time.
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
                    // Users with userType 2 do not open a profile from the avatar.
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
                    // Only system messages open the gift dialog from the tip.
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
                // A missing msg falls back to UNKNOWN, which still gets the popup.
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

                // With no view model or no current user info, the long press shows nothing.
                viewModel?.let { conv ->
                    conv.getCurrentUserInfo()?.let {
                        val context = requireContext()
                        var enableWithdraw = false
                        // 自己发送的消息在 5 分钟内可撤回
                        if (mMsgWithUser.msg.senderUid == AccountManager.getUid()) {
                            val currentTime =
                                ServiceLocator.serviceFinder.getService(IUserService::class.java)!!.nowTime
                            // Withdrawal needs all three: the message is under 300000 ms old by
                            // the user service clock, its type is in canWithdrawTypeArray, and the
                            // remote switch allows it. nowTime and insertTime must share a
                            // millisecond base for the window to hold.
                            enableWithdraw =
                                (currentTime - mMsgWithUser.msg.insertTime < 300000L)
                                        && IMDataRepository.canWithdrawTypeArray
                                    .contains(mMsgWithUser.msg.msgType)
                            if (enableWithdraw) {
                                // The remote config is read only when the age and type checks
                                // already pass. A missing config or missing field turns withdrawal
                                // off.
                                enableWithdraw =
                                    AppConfigV2.getConfig(
                                        AppConfigKey.VIP_PRIVILEGE_SWITCH,
                                        VipPrivilegeSwitch::class.java
                                    )?.msgWithdrawSwitch
                                        ?: false
                            }
                        }
                        val enableReadScreenshot = GenderHelper.hasVipLevel(UserVipLevel.SENIOR)
                        // Favorite is offered only for messages the current user received, and
                        // never when the message user has userType 2.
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
                        if (!chatLongClickPop.isShowing) {
                            // Keeps the popup's content laid out left to right whatever the locale
                            // direction, so the measured size and the centring stay the same.
                            chatLongClickPop.contentView.layoutDirection = View.LAYOUT_DIRECTION_LTR
                            // The offsets below read the content view's measured size, which must
                            // be measured first or the sizes stay zero.
                            chatLongClickPop.showMeasure()

                            // Centres the popup over the pressed view. For example, a 300 px view
                            // and a 200 px popup give an offset of 50.
                            val offset =
                                (view.width - chatLongClickPop.contentView.measuredWidth) / 2
                            // showAsDropDown places the popup below the anchor, so moving up by
                            // popup height plus anchor height plus 4dp puts it above the item with
                            // a 4dp gap. For example, popup 120, view 80 and 8 px for 4dp give
                            // -208.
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

}
