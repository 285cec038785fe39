/*
 * Shows the privacy consent layout and passes the user's answer to callback. Both the agreed flag
 * and the showing flag live in the companion, so every instance shares them. init loads the agreed
 * flag from preferences and mirrors it into PrivacyState.agreed. The isPrivacyAgreed setter keeps
 * memory, PrivacyState and preferences in step. Neither button in the dialog writes
 * isPrivacyAgreed.
 */
package com.dorvarex.girgir.login.privacy.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.framework.platform.IDialog
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.login.IPrivacyService
import com.dorvarex.girgir.login.R
import privacy.PrivacyState

/**
 * The privacy-policy dialog, and its answer: whether the user has agreed, kept in the
 * SharedPreferences file "privacy". [init] reads it at start; setting [isPrivacyAgreed] records it.
 * The dialog asks for the consent (the same in every scene); agreeing confirms [callback], declining
 * cancels it and leaves the user where they are. Once agreed, it confirms without showing.
 */
class PrivacyDialog : BaseDialog(), IDialog {
    /**
     * Each button calls onConfirmed or onCancelled, then onFinished. When callback is null the
     * buttons only hide the dialog.
     */
    var callback: IPrivacyService.Callback? = null
    /**
     * Invoked from onDestroyView, after the view is torn down.
     */
    private var dismissListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.login_dialog_privacy, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back presses and outside taps do not close the dialog; only the two buttons do.
        isCancelable = false
        view.requireViewById<TextView>(R.id.tv_privacy_agree).setOnClickListener {
            // The dialog is hidden before the callbacks run, so any screen they open is not
            // stacked under it.
            hide()
            callback?.onConfirmed()
            callback?.onFinished()
        }
        view.requireViewById<TextView>(R.id.tv_privacy_disagree).setOnClickListener {
            hide()
            callback?.onCancelled()
            callback?.onFinished()
        }
    }

    override fun onStart() {
        super.onStart()
        // showing stays true from onStart until onDestroyView resets it.
        showing = true
    }

    override fun onDestroyView() {
        showing = false
        super.onDestroyView()
        // Called after super.onDestroyView, so the listener hears of the dismissal only once the
        // view is gone.
        dismissListener?.invoke()
    }

    override fun setDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    override fun canReplace() = false

    /**
     * When already agreed, the callbacks fire at once and false reports that nothing was shown.
     * Otherwise the dialog is shown and true is returned.
     */
    override fun showByManager(act: FragmentActivity): Boolean {
        if (isAgreed()) {
            callback?.onConfirmed()
            callback?.onFinished()
            return false
        }
        show(act)
        return true
    }

    /**
     * Unlike the activity overload, this one shows the dialog without checking isAgreed.
     */
    override fun showByManager(fragment: Fragment) {
        show(fragment)
    }

    override fun getDialogTag() = "PrivacyDialog"

    companion object {
        private const val PREFS_NAME = "privacy"
        private const val KEY_AGREED = "privacy_agreed"

        /**
         * Volatile so a flag written on one thread is seen by readers on others.
         */
        @Volatile
        private var agreed = false

        @Volatile
        private var showing = false

        /**
         * Writing true or false updates the memory copy, PrivacyState.agreed and the "privacy"
         * preferences, with apply writing to disk asynchronously. If appContext is null, only
         * memory and PrivacyState change, so the value is lost on restart.
         */
        var isPrivacyAgreed: Boolean
            get() = agreed
            set(value) {
                agreed = value
                PrivacyState.agreed.value = value
                DrawableUtil.appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    ?.edit()?.putBoolean(KEY_AGREED, value)?.apply()
            }

        @JvmStatic
        fun init() {
            // A missing key or a null appContext both read as not agreed.
            agreed = DrawableUtil.appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.getBoolean(KEY_AGREED, false) ?: false
            PrivacyState.agreed.value = agreed
            // Clears any showing flag left from before, since no dialog is on screen at start.
            showing = false
        }

        @JvmStatic
        fun isAgreed(): Boolean = agreed

        /** Whether a privacy dialog is on screen. */
        @JvmStatic
        fun isShowing(): Boolean = showing
    }
}
