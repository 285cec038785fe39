/*
 * Shows a centred vertical column: a message with its icon above it, and a button beneath. It
 * switches between empty, loading and error states. Each show call sets the text, icon and button,
 * then makes the whole view visible. errorShown records whether the last state was the error one,
 * so callers can tell a failed load from an empty list. An icon size set earlier applies only to
 * later show calls.
 */
package com.dorvarex.girgir.framework.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.dorvarex.girgir.framework.R

/** A list's empty or error state: an icon with a message and a button that retries. */
class EmptyListRetryContent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    LinearLayout(context, attrs, defStyle) {
    private val content = TextView(context)
    private val button = TextView(context).apply { setPadding(24, 12, 24, 12) }
    private var errorShown = false
    /**
     * Icon width and height in px; -1 keeps the drawable's intrinsic size.
     */
    private val iconSize = intArrayOf(-1, -1)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(content)
        addView(button)
    }

    fun isErrorShown() = errorShown

    fun setIconWidth(width: Int) { iconSize[0] = width }

    fun setIconHeight(height: Int) { iconSize[1] = height }

    fun setIconMarginTop(top: Int) = setPadding(paddingLeft, top, paddingRight, paddingBottom)

    fun setTitleColor(color: Int) = content.setTextColor(color)

    fun setOnRetryListener(listener: (View) -> Unit) = button.setOnClickListener(listener)

    fun showEmpty(text: String, buttonText: String, @DrawableRes icon: Int) {
        errorShown = false
        show(text, buttonText, icon)
    }

    fun showEmptyWithoutBtn(text: String, buttonText: String, @DrawableRes icon: Int) {
        showEmpty(text, buttonText, icon)
        button.visibility = GONE
    }

    fun showLoading() {
        errorShown = false
        content.text = ""
        button.visibility = GONE
        visibility = VISIBLE
    }

    fun showError() {
        errorShown = true
        show(context.getString(R.string.common_list_error), context.getString(R.string.common_list_retry), R.drawable.common_ic_list_error)
    }

    private fun show(text: String, buttonText: String, icon: Int) {
        content.text = text
        content.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
        // Overrides the intrinsic bounds only when both sizes are above 0. For example, 48 by 48
        // draws the icon 48 px square, while one unset side keeps the intrinsic size.
        content.compoundDrawables[1]?.takeIf { iconSize[0] > 0 && iconSize[1] > 0 }?.let {
            it.setBounds(0, 0, iconSize[0], iconSize[1])
            content.setCompoundDrawables(null, it, null, null)
        }
        button.text = buttonText
        button.visibility = VISIBLE
        visibility = VISIBLE
    }
}
