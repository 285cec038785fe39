package com.dorvarex.girgir.im.ui.chat

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.GirgirLiveplay
import com.girgir.proto.nano.GirgirNotice
import com.dorvarex.girgir.commonresource.widget.ConfessionGiftScrollBar
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.ViewMarginUtil
import com.dorvarex.girgir.framework.util.isTrue
import com.dorvarex.girgir.framework.util.setVisible
import com.dorvarex.girgir.framework.widget.image.CircleImageView
import com.dorvarex.girgir.framework.widget.paging.adapter.DifferData
import com.dorvarex.girgir.framework.widget.setOnClick
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.entity.MsgType
import com.dorvarex.girgir.im.data.entity.User
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.chat.keyboard.KeyBoardOutFunctionView
import com.dorvarex.girgir.im.ui.dialog.LoversRewardDialog
import com.dorvarex.girgir.im.ui.widget.ChatBackgroundView
import com.dorvarex.girgir.profile.api.IUserService
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import tv.athena.util.NetworkUtils
import tv.athena.util.ufc9a_2

class ChatFragment : AbsBaseFragment() {

    lateinit var logTag: String
    var isAutoScroll = false
    var chatFrom: Int = 0
    var viewModel: ChatBusinessViewModel? = null

    private var intimateBackgroundRes = 0

    private var job: Job? = null

    lateinit var lazyDelegate: Lazy<*>

    fun checkLastVisiblePosition(fragment: ChatFragment) {
        val rvChat = fragment.view?.findViewById<ChatRecyclerView>(R.id.rv_chat) ?: return
        val layoutManager = rvChat.layoutManager
        val lastPos = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        val msgCount = fragment.getAdapter()?.snapshot()?.size!!
        Logger.debug(fragment.logTag, "checkFreeVoucher lastPos:$lastPos msgCount:$msgCount")
        if (lastPos != msgCount - 1) {
            fragment.viewModel?.checkFreeVideoVoucher()
        }
    }

    fun applyGuardBackground(fragment: ChatFragment, url: String?) {
        if (url.isNullOrEmpty()) return
        fragment.view?.findViewById<ChatBackgroundView>(R.id.cbv_background)!!
            .setBackgroundPriority(url, 0, ChatBackgroundView.BackgroundPriority.GUARD_PRIORITY.type)
    }

    fun updateUnreadCount(fragment: ChatFragment, count: Int?) {
        fragment.view?.findViewById<TextView>(R.id.tv_msg_num)?.visibility = if (count == 0) View.GONE else View.VISIBLE
        fragment.view?.findViewById<TextView>(R.id.tv_msg_num)?.text = if (count!! > 99) "99+" else count.toString()
    }

    fun onPagingDataChanged(fragment: ChatFragment, list: PagingData<DifferData>) {
        Logger.info(fragment.logTag, "paging data = $list.")
        fragment.getAdapter()?.submitData(fragment.lifecycleScope, list)
        fragment.viewModel?.getLatestMsgLiveData()?.value?.let {
            fragment.getAdapter()?.addMsg(it)
            fragment.viewModel?.getUnreceivedMsgLiveData()?.value?.let {
                fragment.getAdapter()?.updateMsg(it)
            }
        }

        if (fragment.isAutoScroll) {
            fragment.isAutoScroll = false
            fragment.view?.findViewById<ChatRecyclerView>(R.id.rv_chat)!!.postDelayed({ refreshMessages(fragment) }, 500)
        }
        Logger.info(fragment.logTag, "getMsgList setData. adapter size = ${fragment.getAdapter()?.itemCount}}")
    }


    fun onUserCardMsg(fragment: ChatFragment, msg: MsgWithUser?) {
        msg ?: return

        if (fragment.getAdapter()!!.itemCount > 0) {
            val lastObj = fragment.getAdapter()?.getData(fragment.getAdapter()?.itemCount!! - 1)
            if (lastObj != null) {
                if (lastObj is MsgWithUser && lastObj.msg.msgType == MsgType.USERCARD) {
                    lastObj.user = msg.user
                    fragment.getAdapter()?.notifyDataSetChanged()
                } else {
                    fragment.getAdapter()?.addMsg(msg)
                    fragment.viewModel?.getUnreceivedMsgLiveData()?.value?.let {
                        fragment.getAdapter()?.updateMsg(it)
                    }
                }
                fragment.checkFreeVoucher()
            }
        } else {
            fragment.getAdapter()?.addMsg(msg)
            fragment.viewModel?.getUnreceivedMsgLiveData()?.value?.let {
                fragment.getAdapter()?.updateMsg(it)
            }
        }
        if (fragment.isAutoScroll) {
            fragment.isAutoScroll = false
            fragment.view?.findViewById<ChatRecyclerView>(R.id.rv_chat)!!
                .postDelayed({ onRefreshRequested(fragment) }, 300)
        }
        Logger.info(fragment.logTag, "getMsgList userCardMsgData = ${fragment.getAdapter()?.itemCount}}")
    }

    fun onRecyclerTouch(fragment: ChatFragment, v: View?, event: MotionEvent?): Boolean {
        fragment.view?.findViewById<ChatRecyclerView>(R.id.rv_chat)?.performClick()
        fragment.view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.reset()
        return false
    }

    fun onGiftBarVisibility(fragment: ChatFragment, show: Boolean?) {
        if(show!!&&fragment.view?.findViewById<ConfessionGiftScrollBar>(R.id.im_confession_gift_bar)!!.visibility != View.VISIBLE){
            fragment.initConfessionGiftBar()
        } else {
            if (!show.isTrue()) {
                fragment.view?.findViewById<ConfessionGiftScrollBar>(R.id.im_confession_gift_bar)!!.hideSelf()
            }
        }
    }

    fun onActivityClick(fragment: ChatFragment, items: List<GirgirLiveplay.GameplayAndActivityDetail?>, position: Int) {
        if (!NetworkUtils.ﯠ(ufc9a_2.ﶻ())) {
            ToastUtil.show(com.dorvarex.girgir.commonresource.R.string.network_error)
            return
        }
        val item = items[position]
        fragment.handleJumpUrl(item?.jumpUrl)
        ServiceLocator.instance.getService(IHiido::class.java)?.sendEvent("20701", "0039", items[position]?.jumpUrl)
    }

    fun onHomeRefresh(fragment: ChatFragment, refresh: Boolean?) {
        if (refresh!!) {
            val refreshFlag = AppConfigV2.instance.getBoolean(AppConfigKey.REFRESH_AFTER_TO_HOME)
            fragment.lifecycleScope.launch {
                fragment.onHomeRefreshTask(refreshFlag)
            }
        }
    }

    fun onIntimateChatVisible(fragment: ChatFragment, visible: Boolean?) {
        if (visible!!) {
            fragment.view?.findViewById<ImageView>(R.id.tv_intimate_chat)?.setVisible()
            fragment.view?.findViewById<ImageView>(R.id.tv_intimate_chat)?.setOnClick {
                fragment.showFlippedChatDialog()
            }
        }
    }

    fun onFlippedChatChanged(fragment: ChatFragment, flippedChat: FindYouPrivilege.FlippedChat?) {
        val iUserService = ServiceLocator.instance.getService(IUserService::class.java)!!
        val nowTime = iUserService.getNowTime()
        if ((flippedChat?.endTime ?: 0) > nowTime) {
            val countDownTime = Ref.LongRef()
            countDownTime.element = flippedChat?.endTime!! - nowTime
            // Count down only when less than one day is left
            if (countDownTime.element < 1000 * 60 * 60 * 24) {
                fragment.job?.cancel()
                fragment.job = fragment.viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                    flippedChatCountdown(fragment, countDownTime)
                }
            }

            if (fragment.intimateBackgroundRes == 0) {
                val arrayRes = intArrayOf(R.drawable.bg_im_intimate_chat1, R.drawable.bg_im_intimate_chat2, R.drawable.bg_im_intimate_chat3)
                fragment.intimateBackgroundRes = arrayRes[Random.nextInt(3)]
            }
            val shouldAnim = fragment.view?.findViewById<ChatBackgroundView>(R.id.cbv_background)!!
                .setBackgroundPriority(null, fragment.intimateBackgroundRes, ChatBackgroundView.BackgroundPriority.FLIPPED_CHAT_PRIORITY.type)
            if (shouldAnim) {
                fragment.view?.findViewById<SVGAImageView>(R.id.svga_intimate)!!.visibility = View.VISIBLE
                val svgaParser = SVGAParser(fragment.context)
                svgaParser.虜("im_intimate.svga", object : SVGAParser.ParseCompletion {
                    override fun onError() {
                        Logger.info(fragment.logTag, "showSVGA fail")
                    }

                    override fun onComplete(videoItem: SVGAVideoEntity) {
                        if (!fragment.isAdded) return
                        fragment.view?.findViewById<SVGAImageView>(R.id.svga_intimate)!!.setVideoItem(videoItem)
                        fragment.view?.findViewById<SVGAImageView>(R.id.svga_intimate)!!.startAnimation()
                    }
                })
            }
        } else {
            fragment.view?.findViewById<ChatBackgroundView>(R.id.cbv_background)!!
                .setDefaultBackground(ChatBackgroundView.BackgroundPriority.FLIPPED_CHAT_PRIORITY.type)
            fragment.view?.findViewById<SVGAImageView>(R.id.svga_intimate)!!.stopAnimation()
            fragment.view?.findViewById<SVGAImageView>(R.id.svga_intimate)!!.visibility = View.GONE
        }
        if (flippedChat!=null&& flippedChat.endTime < nowTime) {
            fragment.viewModel?.onFlippedChatExpired()
        }
    }

    fun onUnLockCouplesCast(fragment: ChatFragment, cast: GirgirNotice.UnLockCouplesPUniCast?) {
        Logger.info(fragment.logTag, "unLockCouplesPUniCastData $cast")
        if (cast != null) {
            if (cast?.type == 4) {
                val isOpenCard = AppConfigV2.instance.getBoolean(AppConfigKey.SHOW_USER_CARD).isTrue()
                if (!isOpenCard) {
                    Logger.info(fragment.logTag, "unLockCouplesPUniCastData 名片解锁如果没开的话，不展示弹窗")
                    fragment.viewModel?.unlockCouplesLiveData?.value = null
                    return
                }
            }
            // Product flavour check; both values are fixed at build time
            if("youai" == "tcqianshou"){
                fragment.viewModel?.unlockCouplesLiveData?.value = null
                return
            }
            LoversRewardDialog().setData(cast, fragment.viewModel?.userLiveData?.value?.avatarUrl
                    ?: "").show(fragment.requireActivity())
            fragment.viewModel?.unlockCouplesLiveData?.value = null
        }
    }

    fun onUserUpdated(fragment: ChatFragment, user: User?) {
        user?.let {
            Logger.info(fragment.logTag, "update user type:" + it.userType)
            fragment.view?.findViewById<TextView>(R.id.tv_title)!!.text = it?.nickname
            fragment.view?.findViewById<TextView>(R.id.tv_title)!!.setTextColor(ContextCompat.getColor(ufc9a_2.ﶻ(), if (it?.vipLevelInfo != null) R.color.text_76_ff3434 else R.color.text_0_1d1d1d))
            GlideUtilsKt.loadImage(fragment.view?.findViewById<CircleImageView>(R.id.civ_target), it?.avatarUrl)
            if (it.userType == 2) {
                fragment.view?.findViewById<ImageView>(R.id.iv_chat_menu)!!.visibility = View.GONE
                fragment.view?.findViewById<LinearLayout>(R.id.ll_anti_and_progress)!!.visibility = View.GONE
                fragment.view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)!!.visibility = View.GONE
                ViewMarginUtil.setMargin(fragment.view?.findViewById<ChatRecyclerView>(R.id.rv_chat), 0f)
                fragment.view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.hideKeyboard()
            } else {
                fragment.view?.findViewById<KeyBoardOutFunctionView>(R.id.imKeyBoardOutFunctionView)!!.visibility = View.VISIBLE
            }
        }
    }
}
