package com.dorvarex.girgir.im.ui.dialog

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.widget.BasePopupWindow

/**
 * The long-press menu of a message: copy, and withdraw / read screenshot / favorite where
 * allowed; each entry runs its action and closes the menu.
 */
class ChatLongClickPop(
    context: Context,
    isGroup: Boolean,
    enableWithdraw: Boolean,
    enableReadScreenshot: Boolean,
    enableFavorite: Boolean,
    copy: () -> Unit,
    withdraw: () -> Unit,
    readScreenshot: () -> Unit,
    favorite: () -> Unit
) : BasePopupWindow(context) {
    init {
        contentView = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            entry("复制", copy)
            if (enableWithdraw) entry("撤回", withdraw)
            if (enableReadScreenshot) entry("已读截图", readScreenshot)
            if (enableFavorite) entry("收藏", favorite)
        }
    }

    private fun LinearLayout.entry(label: String, action: () -> Unit) = addView(TextView(context).apply {
        text = label
        setPadding(24, 16, 24, 16)
        setOnClickListener {
            action()
            dismiss()
        }
    })

    /** Measures the menu so its size can place it. */
    fun showMeasure() = contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
}
