package com.dorvarex.girgir.im.ui.chat.keyboard

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dorvarex.girgir.game.GameType
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.ui.chat.ChatFragment
import com.dorvarex.girgir.im.ui.chat.keyboard.record.FirstRecordView
import com.girgir.proto.nano.GirgirNotice
import com.yy.imagepicker.image.bean.ImageItem
import com.yy.imagepicker.image.builder.ImagePickerBuilder
import com.yy.imagepicker.image.builder.Mode
import com.yy.imagepicker.image.callback.PickerCallback

/**
 * The chat's input bar (its children come from the layout: the input row ll_input with et_chat
 * and the buttons): the send button hands the typed text to the callback and clears it; the
 * other buttons record voice (held), ask for a photo, a video (sent by the chat's sendPickedMedia), the gift panel,
 * a video or voice call, a dice or rock-paper-scissors game.
 */
class EmoticonsKeyBoard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface IKeyBoardCallback {
        fun onClickRecord(path: String?, duration: Int)
        fun onClickVideoChat()
        fun onClickAudioChat()
        fun onClickSend(text: String)
        fun onPhoto(path: List<ImageItem>)
        fun onClickPhoto()
        fun onClickEmoticons()
        fun onClickGift()
        fun onClickTopic(index: Int, topic: GirgirNotice.CustomizeImTopicV1)
        fun onClickTopicSecond(topic: List<GirgirNotice.CustomizeImTopicV1>, parentTopicIndex: Int)
        fun onClickSendPasteTemplate(index: Int, topic: GirgirNotice.CustomizeImTopicV1)
        fun onMoreGameBoxClick()
        fun onGameItemClick(jumpUrl: String)
        fun onKeyboardShowOrHide(showOrHide: Boolean)
        fun onFuncViewVisibleToggle(view: View?)
    }

    var keyChangedCallBack: IKeyBoardCallback? = null
        private set

    /** How far the open keyboard panel lifts the views above it. */
    var heightIncrement = 0
        private set

    private var fromDialog = false
    private var template: Pair<Int, GirgirNotice.CustomizeImTopicV1>? = null

    private val editText get() = findViewById<EmoticonsEditText>(R.id.et_chat)

    fun addKeyBoardClickListener(callback: IKeyBoardCallback) {
        keyChangedCallBack = callback
    }

    fun initView() {
        findViewById<View>(R.id.btn_send)?.setOnClickListener {
            val text = editText?.text?.toString().orEmpty()
            val pasted = template
            if (pasted != null && pasted.second.textTopic == text) {
                template = null
                keyChangedCallBack?.onClickSendPasteTemplate(pasted.first, pasted.second)
            } else {
                keyChangedCallBack?.onClickSend(text)
            }
            if (text.isNotEmpty()) editText?.setText("")
        }
        findViewById<View>(R.id.iv_photo)?.setOnClickListener { keyChangedCallBack?.onClickPhoto(); pick(Mode.PICTURE) { keyChangedCallBack?.onPhoto(it) } }
        findViewById<FirstRecordView>(R.id.iv_record)?.setCallback { path, time -> keyChangedCallBack?.onClickRecord(path, time) }
        findViewById<View>(R.id.iv_video)?.setOnClickListener { pick(Mode.VIDEO) { (FragmentManager.findFragment<Fragment>(this) as? ChatFragment)?.sendPickedMedia(it) } }
        findViewById<View>(R.id.iv_gift)?.setOnClickListener { keyChangedCallBack?.onClickGift() }
        findViewById<View>(R.id.iv_video_chat)?.setOnClickListener { keyChangedCallBack?.onClickVideoChat() }
        findViewById<View>(R.id.iv_audio_chat)?.setOnClickListener { keyChangedCallBack?.onClickAudioChat() }
        findViewById<View>(R.id.iv_game_dice)?.setOnClickListener { keyChangedCallBack?.onGameItemClick(GameType.DICE.value) }
        findViewById<View>(R.id.iv_game_bag_shear)?.setOnClickListener { keyChangedCallBack?.onGameItemClick(GameType.BAG_SHEAR.value) }
    }

    /** The album in [mode] (one video at a time): what is picked there goes to [onPicked]. */
    private fun pick(mode: Mode, onPicked: (ArrayList<ImageItem>) -> Unit) = ImagePickerBuilder().apply {
        pickerParam.setMode(mode)
        pickerParam.setMultiSelectAble(mode == Mode.PICTURE)
        pickerParam.setCallback(object : PickerCallback {
            override fun onSuccess(selectPhotoList: ArrayList<ImageItem>) {
                if (selectPhotoList.isNotEmpty()) onPicked(selectPhotoList)
            }
        })
    }.build(context as Activity)

    /** The photo button's work: the callback picks the photo. */
    fun takePhoto() = keyChangedCallBack?.onClickPhoto()

    /** In a dialog the bar has no call buttons. */
    fun setFromDialog(fromDialog: Boolean) {
        this.fromDialog = fromDialog
        if (fromDialog) {
            findViewById<View>(R.id.iv_video_chat)?.visibility = View.GONE
            findViewById<View>(R.id.iv_audio_chat)?.visibility = View.GONE
        }
    }

    fun setText(text: String?) {
        editText?.setText(text)
        editText?.setSelection(editText?.text?.length ?: 0)
    }

    /** Puts the text of topic [topic] in the input; sending it unchanged sends the topic. */
    fun pasteTemplate(index: Int, topic: GirgirNotice.CustomizeImTopicV1) {
        template = index to topic
        setText(topic.textTopic)
    }

    /** Closes the soft keyboard. */
    fun reset() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
        heightIncrement = 0
    }

    /** Hides the whole bar (a chat that takes no input). */
    fun hideKeyboard() {
        reset()
        visibility = View.GONE
    }
}
