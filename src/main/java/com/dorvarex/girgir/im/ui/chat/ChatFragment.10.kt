package com.dorvarex.girgir.im.ui.chat

import android.animation.AnimatorSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.girgir.proto.nano.GirgirNotice
import com.dorvarex.girgir.framework.kt.isConnected
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.event.HideKeyBoardEvent
import com.dorvarex.girgir.im.data.event.IMQueryFreeMsgNumEvent
import com.dorvarex.girgir.im.data.event.ShowWebViewDialogEvent
import com.dorvarex.girgir.im.impl.InvisibleManager
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.dialog.ChatLongClickPop
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.revenue.api.charge.IPaySource
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.dorvarex.girgir.service.IRPCService
import events.IntimacyDialogEvent
import events.OpenCardEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator
import tv.athena.annotation.MessageBinding

class ChatFragment : AbsBaseFragment() {

    var viewModel: ChatBusinessViewModel? = null

    var job: Job? = null
    protected lateinit var longClickPop: ChatLongClickPop

    private var animatorSet: AnimatorSet? = null

    private val logTag: String = "ChatFragment"

    private var isMarked = false

    private var pendingMsgs: MutableList<Msg> = ArrayList()

    private fun registerNoticeBarObserver() {
        ServiceLocator.finder.find(IIMChatService::class.java)?.let { service ->
            service.setConfessionDataFilter(ConfessionDataFilter())
            // Bound to viewLifecycleOwner, so this must be called after the view is created; the
            // observer is dropped with the view.
            service.addNoticeBarObserver(viewLifecycleOwner) { b ->
                this.onGiftBarVisibility(this, b)
            }
        }
    }

    private fun refreshInvisibleStatus() {
        // Without a view model the lookup falls back to uid 0.
        val targetUid = viewModel?.getTargetUid() ?: 0L
        Logger.info(logTag, "initInvisibleStatus with uid = $targetUid.")
        val isInvisible = InvisibleManager.isInvisible(targetUid)

        // requireView() throws if the view is not created yet or already destroyed.
        val iv = requireView().findViewById<ImageView>(R.id.iv_user_hide_online_status)
        iv.visibility = if (isInvisible) View.VISIBLE else View.GONE
    }


    /**
     * Listeners are removed before end() so that ending the animation does not run their end
     * callbacks.
     */
    private fun cancelAnimator() {
        animatorSet?.removeAllListeners()
        animatorSet?.end()
    }

    private fun onTopicUpdated(index: Int, topic: GirgirNotice.CustomizeImTopicV1) {
        viewModel?.sendTemplate(index, topic)

        // Refresh after sending so the UI reflects the sent template.
        refreshWithUid()
    }


    private fun reportGenderEvent(event: String) {
        // Stays unset unless current user info is found; the first event is sent only when IHiido
        // is found.
        var gender = ""
        ServiceLocator.finder.find(IHiido::class.java)?.also { hiido ->
            ServiceLocator.finder.find(IUserService::class.java)?.also { userService ->
                userService.getCurrentUserInfo()?.also { info ->
                    gender = info.gender.toString()
                }
            }
            hiido.sendEvent("20603", "0029", gender)
        }

        // Any gender other than 0 reports "1", including when no user service or current user info
        // is found.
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
        ServiceLocator.finder.find(IPayUIService::class.java)?.let {
            // toUid is null when there is no view model.
            it.showPayDialog(requireActivity(), toUid = viewModel?.getTargetUid(), paySource = IPaySource.SYSTEM_OR_SCHEME)
        }
    }

    @MessageBinding
    fun hideKeyBoardEvent(event: HideKeyBoardEvent) {
        // Ignored when the fragment has no view.
        view?.findViewById<EmoticonsKeyBoard>(R.id.keyboard)?.reset()
    }

    @MessageBinding
    fun intimacyDialogEvent(event: IntimacyDialogEvent) {
        showIntimateDialog()
    }

    @MessageBinding(scheduler = 0)
    fun onIMQueryFreeMsgNumEvent(event: IMQueryFreeMsgNumEvent) {
        updateInputHint()
    }

    @MessageBinding
    fun openCard(event: OpenCardEvent) {
        viewModel?.fetchProfileCardInfo()
    }

    fun getScopeJob(): Job? = job

    private fun observeSvcStatus() {
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so this must
        // run only while the view exists.
        lifecycleScope.launch(Dispatchers.Main) {
            val rpcService = ServiceLocator.finder.find(IRPCService::class.java)
            rpcService?.svcStatusFlow
                ?.asLiveData()
                ?.observe(viewLifecycleOwner) {
                    val tv = requireView().findViewById<TextView>(R.id.tv_net_error)
                    if (!it.isConnected) {
                        // Visibility is written only when it differs from the wanted state.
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
}
