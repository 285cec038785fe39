package com.dorvarex.girgir.im.ui.chat

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.VideoChatFrom
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.paging.simple.SimplePagingAdapter
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.ui.dialog.GuardInfoDialog
import com.dorvarex.girgir.im.ui.dialog.InviteGuardDialog
import com.dorvarex.girgir.im.ui.dialog.MutualGuardStateDialog
import com.dorvarex.girgir.im.ui.dialog.NewInviteGuardDialog
import com.dorvarex.girgir.profile.api.IUserService
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import java.lang.ref.WeakReference

/**
 * 聊天窗口
 */
@Suppress("LocalVariableName")
class ChatFragment : AbsBaseFragment() {

    private var viewModel: ChatBusinessViewModel? = null
    private var isChatHidden = false
    private var chatFrom: Int = 0
    /**
     * Lazy, so the adapter is built on the first getAdapter() call.
     */
    private val adapter = lazy { SimplePagingAdapter() }
    private lateinit var messages: List<Msg>

    fun clickGuard(canShowOldStyle: Boolean) {
        viewModel?.checkRelationBeforeAction(this.context, true) {
            // Does nothing until a guard relation has been loaded.
            viewModel?.guardRelationLiveData?.value?.let {
                // New-style relations always get the mutual state dialog; the old info dialog
                // opens only when the caller allows it.
                if (it.enableNew) {
                    MutualGuardStateDialog().show(this.context)
                } else if (canShowOldStyle) {
                    val dialog = GuardInfoDialog()
                    dialog.setGuardInfo(viewModel?.targetUid ?:0, ServiceLocator.find(IUserService::class.java)?.currentUserInfo?.avatarUrl ?:"", viewModel?.userLiveData?.value?.avatarUrl ?:"", viewModel?.userLiveData?.value?.nickname ?:"", it)
                    dialog.show(this)
                }
            }
        }
    }

    fun clickInviteGuard() {
        viewModel?.checkRelationBeforeAction(this.context, true) {
            viewModel?.guardRelationLiveData?.value?.let {
                val enableNew = it.enableNew
                // A null or empty invite list only shows the prohibition toast; this is checked
                // before enableNew, so neither dialog opens.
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
        this.chatFrom = count
    }

    fun getAdapter(): SimplePagingAdapter {
        return adapter.value
    }

    fun observeFlag() {
        viewModel?.noticeShownData?.observe(this, Observer<Boolean> {
            onIntimateChatVisible(it)
        })
    }

    override fun getLayoutId(): Int = R.layout.im_layout_chat_fragment

    fun start1V1Chat(isVideoChat: Boolean,  from: VideoChatFrom?) {
        // Runs in lifecycleScope, so the launch is cancelled when the fragment is destroyed.
        lifecycleScope.launch {
            // The network check runs first, so an offline user sees the network error rather than
            // the room message.
            if (!BooleanUtil.isNetworkAvailable()) {
                ToastUtil.show(R.string.network_error)
                return@launch
            }
            // Also bails out when the fragment is no longer added, because requireContext() below
            // would throw once it is detached.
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
}
/**
 * 邀请守护回调
 * @param chatFragment ChatFragment
 */
class InviteGuardCallback(chatFragment: ChatFragment, enableNew: Boolean) : InviteGuardDialog.OnInviteListener {

    /**
     * Holding the fragment weakly keeps the dialog's listener from keeping a closed chat screen
     * alive.
     */
    private val weakReference = WeakReference(chatFragment)

}
