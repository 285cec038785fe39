package com.dorvarex.girgir.commonresource.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvarex.girgir.commonresource.R
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog

/**
 * A title, a text and two buttons: confirm (its text given) and cancel. A button tap calls its
 * listener and closes the dialog; the dismiss listener hears every close.
 */
class CommonDoubleRoundDialog : BaseDialog() {
    private var onConfirm: ((CommonDoubleRoundDialog) -> Unit)? = null
    private var onCancel: ((CommonDoubleRoundDialog) -> Unit)? = null
    private var onDismiss: ((CommonDoubleRoundDialog) -> Unit)? = null
    private var chosen = false

    companion object {
        fun newInstance(title: String, content: String, confirmText: String) = CommonDoubleRoundDialog().apply {
            arguments = Bundle().apply {
                putString("title", title)
                putString("content", content)
                putString("confirmText", confirmText)
            }
        }
    }

    fun setOnConfirmListener(listener: (CommonDoubleRoundDialog) -> Unit) { onConfirm = listener }

    fun setOnCancelListener(listener: (CommonDoubleRoundDialog) -> Unit) { onCancel = listener }

    fun setOnDismissListener(listener: (CommonDoubleRoundDialog) -> Unit) { onDismiss = listener }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_common_dialog, container, false).apply {
            findViewById<TextView>(R.id.tv_title).text = arguments?.getString("title")
            findViewById<TextView>(R.id.tv_content).text = arguments?.getString("content")
            findViewById<TextView>(R.id.tv_confirm).apply {
                text = arguments?.getString("confirmText")
                setOnClickListener { choose(onConfirm) }
            }
            findViewById<TextView>(R.id.tv_cancel).setOnClickListener { choose(onCancel) }
        }

    private fun choose(listener: ((CommonDoubleRoundDialog) -> Unit)?) {
        chosen = true
        listener?.invoke(this)
        dismissAllowingStateLoss()
    }

    // Closing without a button (back, outside) is the only close the dismiss listener gets, so a
    // choice is not undone by it.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!chosen) onDismiss?.invoke(this)
    }
}
