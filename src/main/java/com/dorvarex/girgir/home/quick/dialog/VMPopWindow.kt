/*
 * A pop-up dialog that tapping outside, cancelling and the back key cannot close, and whose
 * content cannot be swiped away. A tap on the content dismisses it and shakes the tapped view. Its
 * content is padded down by the status bar height of the current activity. Show and dismiss
 * listeners are cleared on start and on dismiss. The child callback classes close it through
 * dismissPopup, and VMPopWindowAddChildEnter counts its risk checks in retryCount.
 */
package com.dorvarex.girgir.home.quick.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.home.R
import com.norvino.notify.NotifyViewHolder
import com.norvino.queue.queue.VDialog
import kotlinx.android.synthetic.main.home_layout_float_strong_pop_view.*

@Suppress("SetTextI18n")
class VMPopWindow : VDialog() {
    private val tag = "StrongPopWindow"

    private var animatorSet: AnimatorSet? = null
    private var started: Boolean = false
    // Raised only by VMPopWindowAddChildEnter, which stops raising it at 5; it lives as long as
    // this window instance.
    internal var retryCount = 0

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        nv_content.setPadding(0, DimensionUtil.getStatusBarHeight(ActivityTracker.getCurrentActivity()), 0, 0)
        // The layout's root must be a NotifyViewHolder, or this cast throws.
        bindHolder(view as NotifyViewHolder)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        // Returning true for the back key consumes both its down and up events, so back never
        // closes the dialog; other keys fall through.
        dialog?.setOnKeyListener { dialog, keyCode, event ->
            isBackKey(dialog, keyCode, event)
        }
        nv_content.setEnableSwipe(false)
        nv_content.setOnClickListener {
            onViewClick(it)
        }
    }

    private fun onViewClick(view: View?) {
        view?.let {
            hideWindow()
            shakeView(it)
        }
    }

    // Moves the view through -15, 0, 15 and 0 pixels on X in 80 ms, then repeats 4 more times, so
    // 5 runs take 400 ms; each call stores a new set in animatorSet.
    private fun shakeView(view: View) {
        ObjectAnimator.ofFloat(
            view,
            "translationX",
            -15f,
            0f,
            15f,
            0f
        ).apply {
            this.duration = 80
            this.repeatCount = 4
        }.also {
            animatorSet = AnimatorSet().apply {
                interpolator = BounceInterpolator()
            }
            animatorSet?.playTogether(it)
            animatorSet?.start()
        }
    }


    private fun isBackKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.home_layout_float_strong_pop_view,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        Log.d(tag, "onStart")
        // Clears any show and dismiss listeners each time the dialog starts.
        updateShowListener(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(tag, "onCreate")
    }

    override fun onDetach() {
        super.onDetach()
        Log.d(tag, "onDetach")
    }

    private fun hideWindow() {
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }

    private var showListener: DialogInterface.OnShowListener? = null
    private var dismissListener: DialogInterface.OnDismissListener? = null

    // Null removes both listeners from the dialog; a listener is installed together with the
    // stored dismissListener. Before the dialog exists, only the field changes.
    fun updateShowListener(listener: DialogInterface.OnShowListener?) {
        showListener = listener
        if (listener == null) {
            dialog?.setOnShowListener(null)
            dialog?.setOnDismissListener(null)
            return
        }
        dialog?.setOnShowListener(listener)
        dialog?.setOnDismissListener(dismissListener)
    }

    override fun onDismiss(dialog: DialogInterface) {
        updateShowListener(null)
    }

    private fun bindHolder(holder: NotifyViewHolder) {
        holder.setPadding(0, DimensionUtil.getStatusBarHeight(ActivityTracker.getCurrentActivity()), 0, 0)
    }

    // Does nothing unless the dialog is showing, so several callbacks may call it in turn.
    internal fun dismissPopup() {
        if (dialog?.isShowing == true) {
            dismiss()
        }
    }

}
