/*
 * Base for the chat's simple dialogs. A subclass supplies text() and, optionally, a button label
 * and onButton; onCreateView builds a vertical layout of the text, plus one button when button is
 * non-null.
 */
package com.dorvarex.girgir.im.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog

/** A chat dialog that shows its [text] and, when it has one, a [button] that runs [onButton] and closes it. */
abstract class TextDialog : BaseDialog() {
    abstract fun text(): String

    open val button: String? = null

    open fun onButton() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(context).apply { text = text() })
            // With a null label no Button is added, so onButton is never called from this layout.
            button?.let { label ->
                addView(Button(context).apply {
                    text = label
                    setOnClickListener {
                        // On every tap onButton runs first, then hide() closes the dialog.
                        onButton()
                        hide()
                    }
                })
            }
        }
}
