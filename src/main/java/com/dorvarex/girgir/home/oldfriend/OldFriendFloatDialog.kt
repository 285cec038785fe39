/*
 * Shows a full-screen, top-aligned floating card about one friend (uid, nickname, avatar,
 * intimacy) that closes itself when a countdown finishes unless the user starts typing. Friend
 * data arrives through arguments or setUserInfo and is kept across recreation by
 * onSaveInstanceState. onViewCreated builds the shared header, then picks a branch by the current
 * user's gender value: 0 gets a message box and intimacy text, and any other value gets a hello
 * button behind a verify step. Focusing the input or popping the keyboard pauses the countdown,
 * while losing focus or closing the keyboard calls start again. The close button, both send paths
 * and the countdown end all play the slide-out animation, whose end listener dismisses; onDismiss
 * then cancels the countdown and calls the dismiss listener.
 */
package com.dorvarex.girgir.home.oldfriend

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.util.CountDownTask
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.util.gone
import com.dorvarex.girgir.framework.util.visible
import com.dorvarex.girgir.framework.widget.AvatarView
import com.dorvarex.girgir.framework.widget.SoftKeyboardSizeWatchLayout
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.framework.widget.onSafeClick
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.R
import com.dorvarex.girgir.home.oldfriend.widgets.DownIMEICallbackEditText
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.login.IBizSwitchService
import com.dorvarex.girgir.profile.api.IUserService
import com.yy.hiidostatis.defs.obj.Property
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import log.Logger
import service.ServiceLocator

class OldFriendFloatDialog : BaseDialog(), CountDownTask.Callback, SoftKeyboardSizeWatchLayout.OnResizeListener {

    private var dismissListener: (() -> Unit)? = null
    private var intimacyValue = 0L
    private var uid = 0L
    private var nickName = ""
    private var avatarUrl = ""
    private var rootView: View? = null
    /**
     * The task is built from these two values, and its countDownFinish callback closes the dialog
     * through the exit animation.
     */
    private val countDownSeconds = 5
    private val countDownInterval = 1000L
    private val countDownTask = CountDownTask(countDownSeconds, countDownInterval)

    /**
     * Keyboard tracking state: baseBottom is the first visible-frame bottom seen, and
     * keyboardHeight is baseBottom minus the current bottom.
     */
    private var keyboardHeight = 0
    private var baseBottom = 0
    private var lastKeyboardHeight = 0
    private var softKeyboardShown = false

    private var viewModel: OldFriendViewModel? = null
    /**
     * The animations are lazy because requireContext needs an attached fragment; the first access
     * happens in setExitAnimationListener during onViewCreated.
     */
    private val viewInAnimation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_from_top)
    }
    private val viewOutAnimation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.slide_out_from_top)
    }


    companion object {
        const val TAG = "OldFriendFloatDialog"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            uid = it.getLong("uid", 0)
            nickName = it.getString("nickName", "")
            avatarUrl = it.getString("avatarUrl", "")
            intimacyValue = it.getLong("intimacyValue", 0)
            ServiceLocator.find(IIMChatService::class.java)?.run {
                // The cache gets -1 when the key is absent, while the intimacyValue field falls
                // back to 0.
                updateUserIntimacyCache(uid, it.getLong("intimacyValue", -1))
            }
        }
        // Saved state is applied after the arguments, so restored values win; each default is the
        // value already read from the arguments.
        savedInstanceState?.let {
            uid = it.getLong("saved_uid", uid)
            nickName = it.getString("saved_nickName", nickName)
            avatarUrl = it.getString("saved_avatarUrl", avatarUrl)
            intimacyValue = it.getLong("saved_intimacyValue", intimacyValue)
        }
        // The style is set in onCreate so it is in place before onCreateDialog builds the dialog.
        setStyle(STYLE_NO_FRAME, R.style.old_friend_float_window_style)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Back presses and outside taps cannot close the card, so only the close button, a send or
        // the countdown end dismiss it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Fires on every dialog creation, including recreation after a configuration change.
        reportShow()

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.home_old_friend_float_dialog, container, false)
        rootView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model must exist before initStyle, because the hello button's path uses it.
        viewModel = ViewModelProviders.of(this).get(OldFriendViewModel::class.java)
        initStyle()
        // Posted so the enter animation starts after the first layout pass.
        rootView?.post {
            playEnterAnimation()
        }
        // Registers this fragment as callback; it must precede countDownTask.start() or the ticks
        // and the finish would have no receiver.
        startCountDown()
        countDownTask.start()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Detaches the exit listener so an exit animation that ends after dismissal does not
        // dismiss a second time.
        viewOutAnimation.setAnimationListener(null)
        dismissListener?.invoke()
        countDownTask.cancel()
    }

    private fun initStyle() {
        setExitAnimationListener()
        // A missing service or user yields 2, which takes the male branch; only the value 0
        // selects the female style.
        val mYyUId = ServiceLocator.find(IUserService::class.java)?.getCurrentUserInfo()?.gender ?: 2
        initBaseView()
        if (mYyUId == 0) {
            initFemaleStyle()
        } else {
            initMaleStyle()
        }
    }

    private fun setExitAnimationListener() {
        viewOutAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // dismissAllowingStateLoss lets the dismissal go through even when it lands after
                // the host has saved its state.
                this@OldFriendFloatDialog.dismissAllowingStateLoss()
            }

            override fun onAnimationRepeat(animation: Animation?) {}

        })
    }

    /**
     * Reached from both the focus listener and onSoftClose; clearing focus and calling start again
     * lets the countdown continue after typing ends.
     */
    private fun closeInput() {
        view?.findViewById<DownIMEICallbackEditText>(R.id.old_friend_float_dialog_message_et)
                ?.clearFocus()
        countDownTask.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("saved_uid", uid)
        outState.putString("saved_nickName", nickName)
        outState.putString("saved_avatarUrl", avatarUrl)
        outState.putLong("saved_intimacyValue", intimacyValue)
    }

    /**
     * Only sets fields, so it must run before the view is created, since initBaseView reads them;
     * onSaveInstanceState then keeps them.
     */
    fun setUserInfo(uid: Long, name: String, avatar: String, intimacyValue: Long) {
        this.uid = uid
        this.nickName = name
        this.avatarUrl = avatar
        this.intimacyValue = intimacyValue
    }

    private fun initFemaleStyle() {
        requireView().findViewById<ConstraintLayout>(R.id.female_input_area_wrapper)
                .visible()
        requireView().findViewById<TextView>(R.id.old_friend_float_dialog_hello_btn).gone()
        // The text is read when the button is clicked, not when the style is set up.
        requireView().findViewById<TextView>(R.id.old_friend_float_dialog_send_btn).onClick {
            sendMessage(
                    requireView().findViewById<DownIMEICallbackEditText>(R.id.old_friend_float_dialog_message_et).text.toString()
            )
        }
        requireView().findViewById<TextView>(R.id.old_friend_initimacy_value).visible()
        // Formats the Long intimacyValue into the resource pattern.
        val intimacyTips = String.format(
                DrawableUtil.getString(R.string.old_friend_float_dialog_intimacy), intimacyValue
        )
        requireView().findViewById<TextView>(R.id.old_friend_initimacy_value).text = intimacyTips

        requireView().findViewById<DownIMEICallbackEditText>(R.id.old_friend_float_dialog_message_et)
                .setOnFocusChangeListener { v, hasFocus ->
                    if (v == requireView().findViewById<DownIMEICallbackEditText>(R.id.old_friend_float_dialog_message_et)) {
                        Logger.i(TAG, "hasFocus = $hasFocus.")
                        if (hasFocus) {
                            // Pauses and reports event 0 only while the countdown runs, so focus
                            // gained after a pause sends no second report.
                            if (countDownTask.isRunning()) {
                                countDownTask.pause()
                                reportEvent(0)
                            }
                        } else {
                            closeInput()
                        }
                    }
                }
    }

    private fun sendMessage(msg: String?) {
        // Null or empty text shows a toast and returns, leaving the dialog open; whitespace-only
        // text passes this check.
        if (msg.isNullOrEmpty()) {
            ToastUtil.showToast("发送的消息不能为空")
            return
        }

        // Both outcomes are reported under the same event ids: the error code on failure and "1"
        // on success, whatever Boolean is loaded.
        ServiceLocator.find(IIMChatService::class.java)?.sendMessage(uid, msg, callback = object : IDataCallback<Boolean> {
            override fun onDataNotAvailable(errorCode: Int, desc: String) {
                ServiceLocator.find(IHiido::class.java)
                        ?.sendEvent("20112", "0018", errorCode.toString())
            }

            override fun onDataLoaded(result: Boolean) {
                ServiceLocator.find(IHiido::class.java)
                        ?.sendEvent("20112", "0018", "1")
                ToastUtil.showToast(R.string.old_friend_send_hello_suc)
            }
        })
        // The dialog closes right after dispatching, without waiting for the send callback.
        reportEvent(2)
        dismissWithAnimation()
    }

    private fun initMaleStyle() {
        requireView().findViewById<ConstraintLayout>(R.id.female_input_area_wrapper).gone()
        requireView().findViewById<TextView>(R.id.old_friend_initimacy_value).gone()
        requireView().findViewById<TextView>(R.id.old_friend_float_dialog_hello_btn).apply {
            visible()
            onClick {
                // Launched in the view's lifecycle scope, so the work is cancelled if the view is
                // destroyed first.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    val realIdentifyService =
                            ServiceLocator.find(IBizSwitchService::class.java)?.createRealIdentifySwitchVerify()
                    // The callback is set before startVerify so the result is not missed; the
                    // hello is sent only when verification reports true.
                    realIdentifyService?.setVerifyCompleteCallback { verifyState ->
                        if (verifyState) {
                            sendRandomHelloMessage()
                        }
                    }
                    realIdentifyService?.startVerify(11)
                }
            }
        }
    }

    private fun reportShow() {
        ServiceLocator.find(IHiido::class.java)?.sendEvent("30201", "0017")
    }

    private fun initBaseView() {
        rootView?.findViewById<TextView>(R.id.old_friend_online_tips)?.let {
            it.text = formatOnlineTips(nickName)
        }
        rootView?.findViewById<AvatarView>(R.id.old_friend_float_avatar)?.updateAvatarUrl(avatarUrl)
        requireView().findViewById<ImageView>(R.id.old_friend_close_dialog).onSafeClick {
            reportEvent(1)
            dismissWithAnimation()
        }
        // The listener runs on every global layout pass of the window, which is how keyboard
        // changes are noticed.
        dialog?.window?.decorView?.let {
            it.viewTreeObserver?.addOnGlobalLayoutListener {
                handleKeyboardLayout(it, this)
            }
        }
    }

    // Detects the soft keyboard showing or hiding from changes of the visible window frame.
    private fun handleKeyboardLayout(decorView: View, oldFriendFloatDialog: OldFriendFloatDialog) {
        // Example: the first pass sets baseBottom to 2000 and gives height 0, matching
        // lastKeyboardHeight 0, so nothing fires.
        val windowRect = Rect()
        decorView.getWindowVisibleDisplayFrame(windowRect)
        if (oldFriendFloatDialog.baseBottom == 0) {
            oldFriendFloatDialog.baseBottom = windowRect.bottom
        }
        oldFriendFloatDialog.keyboardHeight = oldFriendFloatDialog.baseBottom - (windowRect.bottom)
        // Continuing: a bottom of 1200 gives 800, which differs from the last height 0, so
        // onSoftPop(800) pauses; a return to 2000 gives 0, and onSoftClose runs; an unchanged
        // height fires nothing.
        if (oldFriendFloatDialog.lastKeyboardHeight != -1 && oldFriendFloatDialog.keyboardHeight != oldFriendFloatDialog.lastKeyboardHeight) {
            if (oldFriendFloatDialog.keyboardHeight > 0) {
                oldFriendFloatDialog.softKeyboardShown = true
                oldFriendFloatDialog.onSoftPop(oldFriendFloatDialog.keyboardHeight)
            } else {
                oldFriendFloatDialog.onSoftClose()
            }
        }
        oldFriendFloatDialog.lastKeyboardHeight = oldFriendFloatDialog.keyboardHeight
    }

    private fun playEnterAnimation() {
        // Guards requireView, which would throw once the fragment is detached.
        if (!isAdded) return
        requireView().findViewById<CardView>(R.id.old_friend_dialog_content).startAnimation(
                viewInAnimation
        )
    }

    private fun playExitAnimation() {
        // When the fragment is not added, no animation plays, so no listener fires and the dialog
        // is not dismissed.
        if (!isAdded) return
        requireView().findViewById<CardView>(R.id.old_friend_dialog_content).startAnimation(
                viewOutAnimation
        )
    }

    /**
     * The clickId values passed here are 0 for input focus, 1 for the close button and 2 for
     * either send path; uid and the gender value (2 when unknown) go along with it.
     */
    private fun reportEvent(clickId: Int) {
        val event = Property()
        event.putString("key1", clickId.toString())
        event.putString("key2", uid.toString())
        val sex = ServiceLocator.find(IUserService::class.java)?.getCurrentUserInfo()?.gender ?: 2
        event.putString("key3", sex.toString())
        ServiceLocator.find(IHiido::class.java)?.sendEvent("30201", "0018", event)
    }

    private fun formatOnlineTips(nickName: String): String {
        // Names of five or more chars are cut to four plus "...", or to three when index 3 starts
        // a surrogate pair so it is not split; "Alexander" gives "Alex...", and "Anna" stays
        // whole.
        val userName = if (nickName.length >= 5) nickName.substring(0, if (Character.isHighSurrogate(nickName[3])) 3 else 4) + "..." else nickName
        return String.format(
                DrawableUtil.getString(R.string.closed_friend_online_tips),
                userName
        )
    }

    private fun sendRandomHelloMessage() {
        // A success toast appears only when result is 1, but every result code is reported.
        viewModel?.sendHello(
                listOf(OldFriendViewModel.HelloUser(uid)),
                OldFriendViewModel.defaultParam()
        ) { result: Int ->
            if (result == 1) {
                ToastUtil.showToast(R.string.make_hello_succeed)
            }
            ServiceLocator.find(IHiido::class.java)?.sendEvent("20112", "0018", result.toString())
        }
        reportEvent(2)
        dismissWithAnimation()
    }

    /**
     * Never dismisses directly; dismissal comes from the exit animation's end listener.
     */
    private fun dismissWithAnimation() {
        playExitAnimation()
    }

    override fun countDown(count: Int, result: String?) {
        Logger.i(TAG, "counting down $count")
    }

    override fun countDownStart(result: String?) {
    }

    /**
     * When the countdown runs out without input, the card slides out and dismisses.
     */
    override fun countDownFinish(result: String?) {
        Logger.i(TAG, "count down finish, dismiss the dialog.")
        dismissWithAnimation()
    }

    /**
     * Only attaches the callback; the countdown starts in onViewCreated.
     */
    private fun startCountDown() {
        countDownTask.setCallback(this)
    }

    override fun onSoftClose() {
        Logger.i(TAG, "onSoftClose")
        closeInput()
    }

    /**
     * Pauses whether or not the countdown is running, unlike the focus path, and sends no report.
     */
    override fun onSoftPop(height: Int) {
        Logger.i(TAG, "onSoftPop")
        countDownTask.pause()
    }

    /**
     * Skips when already added, so repeated calls do not add a second copy; exceptions from the
     * fragment transaction, such as showing after state is saved, are printed rather than thrown.
     */
    override fun show(activity: FragmentActivity) {
        if (isAdded) {
            return
        }
        try {
            this.show(activity.supportFragmentManager, dialogTag())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun dialogTag(): String {
        return TAG
    }

    override fun onStart() {
        super.onStart()
        // Runs after the window exists; full-size layout with top gravity lets the card slide in
        // from the top edge.
        dialog?.window?.let {
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            it.setGravity(Gravity.TOP)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds a single listener, replacing any earlier one; onDismiss calls it.
     */
    fun setDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }
}
