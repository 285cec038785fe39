/*
 * Shows the user's quick-reply topics in a list, either as a full page or embedded in a dialog,
 * and lets the user send, pin, edit, preview, play or add them. onViewCreated builds a
 * fragment-scoped QuickReplyViewModelV2 and loads topics. It then wires the list's child clicks
 * and observes the topic LiveData so that onTopicDataChanged refreshes the list, the empty state
 * and the template preview dialog. Sending goes through keyChangedCallBack and then dismissDialog.
 * Audio playback state is reset through notifyAudioPlayingChanged on pause, on becoming invisible
 * and before each new play. A partner-only overlay can block the list depending on remote config
 * and the current user.
 */
package com.dorvarex.girgir.im.ui.chat.keyboard.topic.quick

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.lifecycleScope

import com.girgir.proto.nano.FindYouYrpcNotice
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.commonresource.mediapreview.MediaEntry
import com.dorvarex.girgir.commonresource.mediapreview.PreviewActivity
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.appconfig.bean.PartnerConfig
import com.dorvarex.girgir.framework.base.ui.EmptyActivity
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.gone
import com.dorvarex.girgir.framework.util.orFalse
import com.dorvarex.girgir.framework.util.setMarginBottom
import com.dorvarex.girgir.framework.util.setMarginTop
import com.dorvarex.girgir.framework.util.visible
import com.dorvarex.girgir.framework.widget.setOnClick
import com.dorvarex.girgir.framework.widget.setOnSingleClick
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.config.IMTopicLimitConfig
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.ICheck
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.bean.ImQuickReplyMultiData
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.dialog.TemplatePreviewSendDialog
import com.dorvarex.girgir.im.util.TopicUtil
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.webview.api.IWebViewService
import com.google.protobuf.nano.MessageNano

import kotlinx.coroutines.launch

import account.AccountManager
import audio.AudioPlayer
import ext.logTag
import log.Logger
import service.ServiceLocator

/**
 * The lint suppression covers the full adapter refresh in onDirectSendChanged.
 */
@SuppressLint("NotifyDataSetChanged")
class TopicQuickReplyFragment
constructor(
    // 是否是弹窗加载
    private val inDialog: Boolean = false,
    // 是否显示提示
    private val showTips: Boolean = false,
    // 点击话题回调
    private val keyChangedCallBack: EmoticonsKeyBoard.IKeyBoardCallback? = null,
    // 关闭弹窗
    private val dismissDialog: () -> Unit = {},
    // 目标用户ID
    private val targetUid: Long = 0L
) : AbsBaseFragment(), ICheck {

    // Created on first use; choosing a template in the dialog forwards it through
    // sendTopicToKeyboard, so the host dialog is also dismissed.
    private val templatePreviewSendDialog by lazy {
        TemplatePreviewSendDialog().apply {
            itemClickListener = { index, topic ->
                sendTopicToKeyboard(index, topic.toWrapperModel())
            }
        }
    }

    // Null until onViewCreated assigns it, so every use goes through safe calls.
    private var quickReplyViewModel: QuickReplyViewModelV2? = null

    // Only hides the partner overlay; nothing here shows it again if the partner flag later turns
    // false.
    private fun updatePartnerLayout(userInfo: GirgirUser.UserInfo?) {
        if (userInfo?.partner.orFalse()) {
            view?.findViewById<RelativeLayout>(R.id.rl_need_partner)?.gone()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.im_layout_fragment_quick_reply
    }
    
    override fun getTags(): String {
        return "TopicQuickReplyFragment"
    }

    // Reads the limit from the map entry under key 2. A missing view model, entry or a limit of 0
    // all count as no limit and return true. Example: with a limit of 5 and 5 rows shown, 5 < 5 is
    // false.
    override fun isCanAddNewTemplate(): Boolean {
        val topicMaxNum =
            quickReplyViewModel?.getTopicLiveData()?.value?.let { map ->
                map.get(2)?.let {
                    it.topicMaxNum
                } ?: 0
            } ?: 0
        if (topicMaxNum == 0) return true
        val currentSize = view?.findViewById<FunViewTopic>(R.id.fv_topic)?.currentSize() ?: 0
        return currentSize < topicMaxNum
    }

    // Stops any audio row that is still playing when the fragment leaves the foreground.
    override fun onPause() {
        super.onPause()
        notifyAudioPlayingChanged()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The factory just delegates to NewInstanceFactory, and the owner is this fragment, so
        // each fragment instance gets its own view model.
        quickReplyViewModel = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val viewModel = ViewModelProvider.NewInstanceFactory().create(modelClass)
                    return viewModel as T
                }
            }
        ).get(QuickReplyViewModelV2::class.java)
        quickReplyViewModel?.loadTopics()
        // The add button is hidden in the dialog, so onAddTemplateClick is only reachable from the
        // full page.
        requireView().findViewById<TextView>(R.id.tv_topic_add)?.run {
            visibility = if (inDialog) View.GONE else View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.tv_qr_tips).visibility = if (showTips) View.VISIBLE else View.GONE
        // In the dialog, the page title, back arrow, divider and the empty view's top margin are
        // removed.
        if (inDialog) {
            requireView().findViewById<LinearLayout>(R.id.fl_qr_content_empty).setMarginTop(0f)
            requireView().findViewById<RelativeLayout>(R.id.fl_qr_title).gone()
            requireView().findViewById<ImageView>(R.id.iv_back).gone()
            requireView().findViewById<View>(R.id.view_interval).gone()
        }
        // The remote config's empty tip wins; the local string is only the fallback when no config
        // is present.
        val imTopicLimitConfig = AppConfigV2.getConfig(AppConfigKey.IM_TOPIC_LIMIT_CONFIG, IMTopicLimitConfig::class.java)
        val emptyTips = imTopicLimitConfig?.emptyTips ?: getString(R.string.topic_fragment_empty_qr_content)
        requireView().findViewById<TextView>(R.id.tv_empty_tips).text = emptyTips
        requireView().findViewById<TextView>(R.id.tv_empty_action)?.setOnClick {
            val intent = Intent(requireActivity(), EmptyActivity::class.java)
            intent.putExtra("fragmentClass", AddTQRFragment::class.java.name)
            startActivity(intent)
            dismissDialog()
        }
        // The list must be initialised before bindItemChildClick, which needs its adapter to
        // attach the listener.
        requireView().findViewById<FunViewTopic>(R.id.fv_topic)?.initView()
        bindItemChildClick()
        // distinctUntilChanged skips emissions equal to the previous map, so an identical reload
        // does not rebuild the list.
        quickReplyViewModel?.getTopicLiveData()?.distinctUntilChanged()?.observe(viewLifecycleOwner, ::onTopicDataChanged)

        requireView().findViewById<TextView>(R.id.tv_topic_manage).setOnClick {
            ServiceLocator.getService(IIMChatService::class.java)?.startTopicActivity(requireContext(), 1, 0)
            dismissDialog()
        }
        requireView().findViewById<LinearLayout>(R.id.ll_switch)?.visibility = if (inDialog) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_topic_manage)?.visibility = if (inDialog) View.VISIBLE else View.GONE
        // The saved state is applied before the listener is attached, so this initial check does
        // not call setDirectSend.
        requireView().findViewById<Switch>(R.id.switch_direct_send)?.isChecked = TopicUtil.isDirectSend()
        requireView().findViewById<Switch>(R.id.switch_direct_send)?.setOnCheckedChangeListener(::onDirectSendChanged)
        requireView().findViewById<TextView>(R.id.tv_topic_add)?.setOnSingleClick {
            onAddTemplateClick()
        }
        requireView().findViewById<ImageView>(R.id.iv_back)?.setOnSingleClick {
            activity?.finish()
        }
        initPartnerRestriction()
    }

    // Saves the choice, tells the adapter the new mode and redraws every row, because each row's
    // send button depends on it.
    private fun onDirectSendChanged(selv: CompoundButton, needOpen: Boolean) {
        Logger.info(getTags(), "setOnCheckedChangeListener $needOpen")
        TopicUtil.setDirectSend(needOpen)
        requireView().findViewById<FunViewTopic>(R.id.fv_topic)?.adapter?.updateDirectSend(needOpen)
        requireView().findViewById<FunViewTopic>(R.id.fv_topic)?.adapter?.notifyDataSetChanged()
    }

    // Every branch takes the tapped item as ImQuickReplyMultiData and quietly ignores the tap if
    // the cast fails.
    private fun bindItemChildClick() {
        requireView().findViewById<FunViewTopic>(R.id.fv_topic)?.adapter?.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.tv_topic_send -> {
                    val data = adapter.getItem(position) as? ImQuickReplyMultiData ?: return@setOnItemChildClickListener
                    when {
                        // The disabled flag is checked first, so a disabled topic shows its own
                        // message (or the default one) even when its auditType is 2.
                        data.getData().disabled.orFalse() -> {
                            val disabledMsg = data.getData().disabledMsg ?: DrawableUtil.getString(R.string.quick_replay_topic_excessive_violations)
                            ToastUtil.showToast(disabledMsg)
                        }
                        // Only auditType 2 is sent. The button is then disabled to block a second
                        // send, and auditType -1 (set for already-sent topics) only shows a toast;
                        // any other value does nothing.
                        data.getData().auditType == 2 -> {
                            sendTopicToKeyboard(data.getData().topicType, data.getData())
                            view.isEnabled = false
                        }
                        data.getData().auditType == -1 -> {
                            ToastUtil.showToastRes(R.string.im_topic_repeat_click)
                        }
                    }
                }
                R.id.iv_top -> {
                    val item = (adapter.getItem(position) as? ImQuickReplyMultiData ?: return@setOnItemChildClickListener)
                    topItem(item.getData())
                }
                R.id.iv_edit -> {
                    val data = adapter.getItem(position) as? ImQuickReplyMultiData ?: return@setOnItemChildClickListener
                    // Editing is allowed only for auditType 2, the same value required for
                    // sending.
                    if (data.getData().auditType != 2) {
                        ToastUtil.showToast("只有通过审核的话题才可以编辑")
                        return@setOnItemChildClickListener
                    }
                    openTemplateEditor(data.getData())
                }
                R.id.qr_item_content -> {
                    val data = adapter.getItem(position) as? ImQuickReplyMultiData ?: return@setOnItemChildClickListener
                    // Outside the dialog the content previews picture or video items; inside the
                    // dialog it goes to deleteTopic, which opens the template preview dialog.
                    if (inDialog.not()) previewItemContent(data) else deleteTopic(data)
                }
                R.id.ll_record_audio -> {
                    val data = adapter.getItem(position) as? ImQuickReplyMultiData ?: return@setOnItemChildClickListener
                    // Stops whatever row is playing first. If that was the tapped row, the tap
                    // acts as stop: row 3 playing and row 3 tapped stops it, while a tap on row 5
                    // stops row 3 and plays row 5.
                    if (notifyAudioPlayingChanged() == position) return@setOnItemChildClickListener
                    AudioPlayer.play(data.getData().audioTopic, viewLifecycleOwner, view.findViewById(R.id.iv_audio_play), view.findViewById(R.id.tv_audio_duration))
                }
                R.id.fl_video -> {
                    val data = adapter.getItem(position) as? ImQuickReplyMultiData ?: return@setOnItemChildClickListener
                    previewVideoTopic(data.getData().videoTopic)
                }
                R.id.cv_pic -> {
                    val data = adapter.getItem(position) as? ImQuickReplyMultiData ?: return@setOnItemChildClickListener
                    previewPicTopic(data.getData().picTopic)
                }
            }
        }
    }

    // Runs in lifecycleScope, so the pin request is cancelled if the fragment is destroyed first.
    private fun topItem(item: FindYouYrpcNotice.ImTopicWrapperModel) {
        lifecycleScope.launch {
            quickReplyViewModel?.topTopic(item.id)
        }
    }

    private fun onTopicDataChanged(data: Map<Int, FindYouYrpcNotice.ImTopicWrapperListBean>) {
        val hideTopics: Set<String> =
            if (targetUid == 0L) {
                sortedSetOf()
            } else {
                TopicUtil.getSentTopicIds(AccountManager.getMyUid(), targetUid)
            }
        // 已发送过的话题标记为不可重复发送
        val reply = data[2]?.topics ?: emptyArray()
        // map returns the same model objects with auditType changed in place, so the auditType ==
        // 2 filter below already leaves out the topics marked -1 here.
        val filterList = reply.map {
            // This check does not depend on the item, so once any topic was sent to this target,
            // every topic is marked -1.
            if (TopicUtil.hasSentTopic(AccountManager.getMyUid(), targetUid)) {
                it.auditType = -1
            }
            if (hideTopics.contains(it.id.toString())) {
                it.auditType = -1
            }
            it
        }.toList()
        requireView().findViewById<FunViewTopic>(R.id.fv_topic)?.updateData(inDialog, filterList)
        val templateList = mutableListOf<GirgirNotice.CustomizeImTopicV1>()
        data[2]?.topics?.forEach {
            if (it.auditType == 2) {
                templateList.add(it.toCustomizeTopic())
            }
        }
        // Stores the visible count plus one; an empty list stores 1.
        TopicUtil.setTopicCount(filterList.size + 1)
        getTemplatePreviewDialog().setTopics(templateList)
        // Empty list shows the empty view. In the dialog it also shows the empty-state action and
        // hides the list; on the full page the list stays visible.
        if (showTips) requireView().findViewById<TextView>(R.id.tv_qr_tips).visibility = if (filterList.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.fl_qr_content_empty).visibility = if (filterList.isEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_empty_action).visibility = if (filterList.isEmpty() && inDialog) View.VISIBLE else View.GONE
        requireView().findViewById<FunViewTopic>(R.id.fv_topic).visibility = if (filterList.isEmpty() && inDialog) View.GONE else View.VISIBLE
    }

    // dismissDialog runs even when no callback was given.
    private fun sendTopicToKeyboard(type: Int, data: FindYouYrpcNotice.ImTopicWrapperModel) {
        keyChangedCallBack?.onClickTopic(type, data.toCustomizeTopic())
        dismissDialog()
    }

    // The editor gets the id and name through the bundle extra, while the full topic is handed
    // over through TopicUtil.saveEditTopic.
    private fun openTemplateEditor(topic: FindYouYrpcNotice.ImTopicWrapperModel) {
        val intent = Intent(requireActivity(), EmptyActivity::class.java)
        intent.putExtra("fragmentClass", AddTQRFragment::class.java.name)
        Bundle().apply {
            putLong("templateId", topic.id)
            putString("templateName", topic.topicName)
        }.let {
            intent.putExtra("bundle", it)
        }
        // Serialising and merging into a fresh message gives a separate copy, so edits in the
        // editor do not change the model shown in the list.
        val cloneTopic = MessageNano.mergeFrom(FindYouYrpcNotice.ImTopicWrapperModel(), MessageNano.toByteArray(topic))
        TopicUtil.saveEditTopic(topic.id, cloneTopic)
        startActivity(intent)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // 切页不可见时停止音频播放
        if (!isVisibleToUser && isResumed) {
            notifyAudioPlayingChanged()
        }
    }

    /**
     * 通用的刷新播放状态方法
     */
    private fun notifyAudioPlayingChanged(): Int {
        // Finds the playing topic's row by matching audioTopic text. An empty audio value, no
        // playing audio, no view or no match all give -1. Every adapter item is assumed to be
        // ImQuickReplyMultiData.
        val position = AudioPlayer.getPlayingAudio().get()?.let { audio ->
            if (!TextUtils.isEmpty(audio.audioTopic)) {
                view?.findViewById<FunViewTopic>(R.id.fv_topic)?.adapter?.data?.indexOfFirst { TextUtils.equals((it as ImQuickReplyMultiData).getData().audioTopic?.audioTopic, audio.audioTopic) }
            } else {
                -1
            }
        } ?: -1

        if (position <= -1) return -1
        // Stops playback and redraws just that row so its play icon and duration reset; the caller
        // gets the row index back.
        AudioPlayer.stop(viewLifecycleOwner)
        view?.findViewById<FunViewTopic>(R.id.fv_topic)?.adapter?.notifyItemChanged(position)
        return position
    }

    private fun previewPicTopic(data: FindYouYrpcNotice.PicTopic?) {
        // A null topic does nothing; a missing URL becomes an empty string and the viewer opens at
        // the only entry.
        data ?: return
        val entries = arrayListOf<MediaEntry>().apply {
            add(MediaEntry(0, picUrl = data.picTopic.orEmpty()))
        }
        PreviewActivity.launch(context, entries, 0)
    }

    private fun previewVideoTopic(data: FindYouYrpcNotice.VideoTopic?) {
        data ?: return
        val entries = arrayListOf<MediaEntry>().apply {
            add(MediaEntry(1, videoCoverPath = data.videoCover.orEmpty(), videoPath = data.videoTopic.orEmpty()))
        }
        PreviewActivity.launch(context, entries, 0)
    }

    private fun previewItemContent(data: ImQuickReplyMultiData) {
        // Item types 3 and 4 go to the picture and video previews; other types are not previewable
        // here.
        when (data.getItemType()) {
            3 -> {
                previewPicTopic(data.getData().picTopic)
            }
            4 -> {
                previewVideoTopic(data.getData().videoTopic)
            }
        }
    }

    private fun onAddTemplateClick() {
        // Opens AddTQRFragment inside EmptyActivity through the fragmentClass extra with no
        // bundle, unlike openTemplateEditor, so it starts with no existing template.
        if (isCanAddNewTemplate()) {
            val intent = Intent(requireActivity(), EmptyActivity::class.java)
            intent.putExtra("fragmentClass", AddTQRFragment::class.java.name)
            startActivity(intent)
        } else {
            tv.athena.util.toast.ufdc5_2.ﴦ(DrawableUtil.getString(R.string.topic_add_upper_limit))
        }
    }

    // Public accessor; the first call creates the dialog through the lazy field.
    fun getTemplatePreviewDialog(): TemplatePreviewSendDialog {
        return templatePreviewSendDialog
    }

    private fun initPartnerRestriction() {
        val isLimitValue = ServiceLocator.getService(IUserService::class.java)?.currentIsPartner().orFalse()
        val quickReplyRestrict = AppConfigV2.getBoolean(AppConfigKey.PARTNER_TOPIC_QUICK_REPLY)

        // The overlay is shown only when the user is not a partner and the remote restriction flag
        // is on; otherwise the list is left usable.
        if (!isLimitValue && quickReplyRestrict) {
            requireView().findViewById<RelativeLayout>(R.id.rl_need_partner)?.visible()
            // On the full page, the bottom margin keeps the overlay content clear of the bottom of
            // the page.
            if (!inDialog) requireView().findViewById<LinearLayout>(R.id.ll_partner_content).setMarginBottom(DimensionUtil.dp2px(80))
            // 拦截遮罩层的触摸事件
            requireView().findViewById<RelativeLayout>(R.id.rl_need_partner)?.setOnTouchListener { _, _ ->
                true
            }
            // Observing with this fragment as owner lets updatePartnerLayout hide the overlay as
            // soon as the user becomes a partner.
            requireView().findViewById<TextView>(R.id.tv_topic_tobe_partner)?.setOnClickListener(::onTobePartnerClick)
            val service = ServiceLocator.getService(IUserService::class.java)
            service?.observeCurrentUserInfo(this) { userInfo ->
                updatePartnerLayout(userInfo)
            }
        }
    }

    private fun jumpToPartnerPage() {
        // A missing config gives an empty URL, and an empty URL or no attached activity opens
        // nothing.
        val targetUrl = AppConfigV2.getConfig(AppConfigKey.PARTNER_CONFIG, PartnerConfig::class.java)?.partnerApplyUrl ?: ""
        Logger.info(getTags(), "jumpToParterPage $targetUrl")
        if (!TextUtils.isEmpty(targetUrl)) {
            activity?.let {
                ServiceLocator.getService(IWebViewService::class.java)?.openWebPage(it, targetUrl)
            }
        }
    }

    private fun onTobePartnerClick(v: View) {
        // Only the reported event differs between the dialog and the full page; both then open the
        // apply page and dismiss.
        if (inDialog) {
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("517002", "0009")
        } else {
            ServiceLocator.getService(IHiido::class.java)?.sendEvent("517020", "0002")
        }
        jumpToPartnerPage()
        dismissDialog()
    }

    private fun deleteTopic(data: ImQuickReplyMultiData) {
        val topicType = data.getData().auditType
        // Only auditType 2 topics are in the dialog's template list, so other items return at
        // once.
        if (topicType != 2) {
            Logger.info(logTag(), "return:")
            return
        }
        // indexOfLast returns -1 when the id is not in the dialog's list.
        val index = getTemplatePreviewDialog().topics.indexOfLast { topic: GirgirNotice.CustomizeImTopicV1 ->
            data.getData().id == topic.id
        }
        val size = getTemplatePreviewDialog().topicCount
        // Returns when the dialog has no topics or the index is past its count. A missing id (-1)
        // opens the dialog at the first topic: with 3 topics and no match, it shows index 0.
        if (size == 0 || index > size - 1) {
            return
        }
        getTemplatePreviewDialog().showAt(context, if (index >= 0) index else 0)
    }
}
