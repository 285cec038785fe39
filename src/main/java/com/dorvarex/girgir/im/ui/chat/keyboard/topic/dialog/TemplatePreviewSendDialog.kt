/*
 * A dialog that shows topic templates in a swipeable pager, plays a topic's audio preview, and on
 * confirm passes the shown topic and a content-kind code to itemClickListener. Callers fill the
 * list with setTopics and then call showAt, which shows the dialog, jumps to a page and refreshes
 * the title, button opacity and scroll tip. Swiping the pager goes through the same refresh path.
 * Audio state sits in one PreviewState that is shared with the adapter. playVoice, the player
 * callbacks and stopPlayback read and clear that state, and stopPlayback also runs when the view
 * is destroyed.
 */
package com.dorvarex.girgir.im.ui.chat.keyboard.topic.dialog

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import audio.AudioPlayListener
import com.girgir.proto.nano.GirgirNotice.CustomizeImTopicV1
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.hello.TopicPreviewAdapter
import com.dorvarex.girgir.im.ui.chat.keyboard.topic.hello.TopicScrollTipView
import com.dorvarex.girgir.im.util.TopicUtil
import com.dorvarex.girgir.mediaservice.api.IMediaService
import java.lang.ref.WeakReference
import services.ServiceLocator

/**
 * 预览整个Topic模板的dialog
 **/
class TemplatePreviewSendDialog: BaseDialog() {
    /**
     * Index of the page last reported by onPageSelected. The ok button reads it to pick the topic.
     */
    private var currentIndex: Int = 0
    private var adapter: TopicPreviewAdapter? = null

    /**
     * The adapter is given this same list, so setTopics changes it in place and then asks the
     * adapter to reload.
     */
    val topics = ArrayList<CustomizeImTopicV1>()

    val topicCount: Int
        get() = topics.size

    /**
     * The adapter is handed this instance before every play, so both sides see which topic is
     * playing.
     */
    private var previewState = PreviewState()

    var itemClickListener: ((pos: Int, topic: CustomizeImTopicV1) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NO_FRAME,
            R.style.theme_popupdialog_style
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopPlayback()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.im_dialog_template_preview_send, container)
    }

    override fun onResume() {
        super.onResume()
        dialog?.window?.setLayout(DimensionUtil.dp(300f), DimensionUtil.dp(389f))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = TopicPreviewAdapter(viewLifecycleOwner).apply {
            // 播放音频
            setOnVoiceClickListener { topic, iv, tv ->
                // 重新设置状态
                this.setPreviewState(previewState)
                playVoice(tv = tv, iv = iv, v = topic)
            }
        }
        val vpContainer = requireView().findViewById<ViewPager>(R.id.vp_container)
        vpContainer.adapter = adapter
        adapter?.setData(topics)

        // 在ViewPager底部显示滑动进度
        val tip = requireView().findViewById<TopicScrollTipView>(R.id.tstv_tip)
        tip.setSum(topics.size)

        // Only page selection matters here: it records the index and refreshes the header, button
        // and tip.
        vpContainer.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                currentIndex = position
                onPageChanged(position)
            }
        })
        requireView().findViewById<TextView>(R.id.tv_cancel).onClick {
            dismiss()
        }
        // 发送按钮根据是否可发送显示为发送或复制
        requireView().findViewById<TextView>(R.id.tv_ok)
            .text = getString(if (TopicUtil.canSend()) R.string.login_send else R.string.login_copy)
        requireView().findViewById<TextView>(R.id.tv_ok).onClick {
            dismiss()
            // Guards an index past the end, for example index 0 when the list is empty; the dialog
            // is still dismissed.
            if (topics.size <= currentIndex) {
                return@onClick
            }
            val v = topics[currentIndex]
            // 只有auditType为2的话题可以发送
            if (v.auditType == 2) {
                // Audio wins with code 2. Without audio the check order is text 1, video 4,
                // picture 3, else -1. For example, a topic with text and a picture but no audio
                // gives 1. Topics whose auditType is not 2 only dismiss.
                var pos = 2
                if (TextUtils.isEmpty(v.audioTopic)) {
                    pos = when {
                        !TextUtils.isEmpty(v.textTopic) -> 1
                        !TextUtils.isEmpty(v.videoTopic) -> 4
                        !TextUtils.isEmpty(v.picTopic) -> 3
                        else -> -1
                    }
                }
                itemClickListener?.invoke(pos, v)
            }
        }
    }

    fun setTopics(d: List<CustomizeImTopicV1>) {
        topics.clear()
        topics.addAll(d)
        adapter?.setData(topics)
    }

    /**
     * executePendingTransactions makes the show happen now, so requireView finds the pager. The
     * refresh is called directly so the header updates even when the page does not change. The
     * index must lie within topics, since updateTitle indexes the list.
     */
    fun showAt(context: Context?, index: Int) {
        super.show(context)
        parentFragmentManager.executePendingTransactions()
        requireView().findViewById<ViewPager>(R.id.vp_container).setCurrentItem(index, false)
        onPageChanged(index)
    }

    private fun onPageChanged(index: Int) {
        updateTitle(index)
        updateOkButton(index)
        // 更新current的滚动进度
        view?.findViewById<TopicScrollTipView>(R.id.tstv_tip)?.setCurIndex(index)
    }

    private fun updateTitle(index: Int) {
        view?.findViewById<TextView>(R.id.tv_cur_title)?.let {
            it.text = topics[index].topicName
        }
        view?.findViewById<TextView>(R.id.tv_cur_item)?.let {
            // For index 1 of five topics this shows "(2/5)".
            it.text = "(${index + 1}/${topics.size})"
        }
    }

    private fun updateOkButton(index: Int) {
        // Topics with any other auditType dim the button to 0.6. It stays clickable, but the click
        // only dismisses.
        if (topics[index].auditType == 2) {
            view?.findViewById<TextView>(R.id.tv_ok)?.let {
                it.alpha = 1f
            }
        } else {
            view?.findViewById<TextView>(R.id.tv_ok)?.let {
                it.alpha = 0.6f
            }
        }
    }

    private fun startVoiceAnimation() {
        previewState.imageRef?.get()?.let {
            (it.drawable as? AnimationDrawable)?.start()
        }
    }

    /**
     * Clears the image and loads the resource again, so the icon goes back to its resting look
     * after the animation stops.
     */
    private fun stopVoiceAnimation() {
        previewState.imageRef?.get()?.let {
            (it.drawable as? AnimationDrawable)?.let {
                it.stop()
            }
            it.setImageDrawable(null)
            it.setImageResource(R.drawable.im_custom_topic_voice_playing_anim)
        }
    }

    private fun playVoice(
        tv: TextView,
        iv: ImageView,
        v: CustomizeImTopicV1
    ) {
        // 再次点的是正在播放的item
        if (v.id == previewState.currentTopic?.id) {
            stopPlayback()
            return
        }

        // Any other playback is stopped first, and its label is reset, before the new topic takes
        // over the shared state.
        stopPlayback()

        previewState.currentTopic = v
        previewState.imageRef = WeakReference(iv)
        previewState.textRef = WeakReference(tv)

        // A topic without audio still calls the player, with an empty path.
        val audioPath = v.audioTopic?:""
        val originDuration = v.audioDuration
        ServiceLocator.getService(IMediaService::class.java)?.playAudio(audioPath, viewLifecycleOwner,
            object : AudioPlayListener {
                override fun prepared() {
                    startVoiceAnimation()
                }

                override fun onCancel() {
                    stopVoiceAnimation()
                    updateAudioTime(originDuration)
                }

                override fun onComplete() {
                    stopVoiceAnimation()
                    updateAudioTime(originDuration)

                    // The label is reset before the state is cleared, because updateAudioTime
                    // needs textRef and currentTopic.
                    clearPlayState()
                }

                override fun onPlayTick(localTime: Int, duration: Int) {
                    //原本的时间 - 进度
                    val audioSec = originDuration - localTime
                    if (audioSec >= 0) {
                        updateAudioTime(audioSec)
                    }
                }
            })
    }

    private fun updateAudioTime(sec: Int) {
        // 如果当前播放radio大于原始话题声音时间，不修改播放time显示
        if (previewState.currentTopic?.audioDuration?:0 < sec) {
            return
        }
        previewState.textRef?.get()?.let {
            it.text = String.format("%ds", sec)
        }
    }

    /**
     * 关闭时停止播放
     */
    private fun stopPlayback() {
        // Stops audio tied to this dialog's view lifecycle.
        ServiceLocator.getService(IMediaService::class.java)?.stopAudioPlay(viewLifecycleOwner)

        // 情况可能
        //1.收到end回调后
        //2.des前
        stopVoiceAnimation()
        // Puts the label back to the full duration. This must run before clearPlayState, which
        // drops the references it uses.
        updateAudioTime(previewState.currentTopic?.audioDuration?:0)

        clearPlayState()
    }

    private fun clearPlayState() {
        previewState.currentTopic = null
        previewState.imageRef = null
        previewState.textRef = null
    }

    /**
     * Only weak references to the pager item's icon and label are held.
     */
    class PreviewState {
        var currentTopic: CustomizeImTopicV1? = null
        var imageRef: WeakReference<ImageView>? = null
        var textRef: WeakReference<TextView>? = null
    }

    override fun getDialogName(): String {
        return "TemplatePreviewSendDialog"
    }
}
