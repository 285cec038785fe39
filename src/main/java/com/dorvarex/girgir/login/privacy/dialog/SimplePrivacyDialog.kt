/*
 * Shows an agree/disagree layout, hides itself on either tap, then reports the choice as a Boolean
 * to callback. It stores nothing itself; what an answer leads to is up to whoever sets callback.
 */
package com.dorvarex.girgir.login.privacy.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.login.R

/** Asks the user, before a login, to agree to the privacy policy and the user agreement. */
class SimplePrivacyDialog : BaseDialog() {
    /**
     * true for agree, false for disagree; when null, a tap only hides the dialog.
     */
    var callback: ((isAgree: Boolean) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.login_dialog_simple_privacy, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.requireViewById<TextView>(R.id.tv_privacy_agree).setOnClickListener { answer(true) }
        view.requireViewById<TextView>(R.id.tv_privacy_disagree).setOnClickListener { answer(false) }
    }

    private fun answer(agree: Boolean) {
        // Hiding comes first so the callback's reaction appears with the dialog already gone.
        hide()
        callback?.invoke(agree)
    }
}
