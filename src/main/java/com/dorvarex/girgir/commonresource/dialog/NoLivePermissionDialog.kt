/*
 * Shows the server's reason for refusing a live stream, read from the JSON given to
 * setDescription, with cancel and confirm buttons. The parsed text and code are kept in duration
 * until onCreateView fills the view, so setDescription must come before the dialog is shown.
 * Confirm closes the dialog first and then passes the code to the listener.
 */
package com.dorvarex.girgir.commonresource.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvarex.girgir.commonresource.R
import com.dorvarex.girgir.framework.util.JsonUtil
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.framework.widget.onClick

/** Why the user may not go live (the server's JSON: its code and text); confirm hands the code on. */
class NoLivePermissionDialog : BaseDialog() {
    private var duration: LivePermissionDuration? = null
    private var listener: OnConfirmListner? = null

    fun setDescription(extend: String?) {
        // A null extend is parsed as an empty string.
        duration = JsonUtil.fromJson(extend ?: "", LivePermissionDuration::class.java)
    }

    fun setOnConfirmListener(listener: OnConfirmListner) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_common_dialog, container, false).apply {
            // With no parsed answer, the text is empty.
            findViewById<TextView>(R.id.tv_content).text = duration?.desc.orEmpty()
            findViewById<TextView>(R.id.tv_cancel).apply {
                setText(R.string.common_cancel)
                // Cancel only closes the dialog; the listener hears nothing.
                onClick { dismiss() }
            }
            findViewById<TextView>(R.id.tv_confirm).apply {
                setText(R.string.confirm)
                onClick {
                    dismiss()
                    // With no parsed answer the listener gets 0, which is also the class's default
                    // code.
                    listener?.onConfirmClick(duration?.code ?: 0)
                }
            }
        }

    interface OnConfirmListner {
        fun onConfirmClick(code: Int)
    }

    /** The server's answer: [code] says what is missing, [desc] the text shown. */
    class LivePermissionDuration(val code: Int = 0, val desc: String = "")
}
