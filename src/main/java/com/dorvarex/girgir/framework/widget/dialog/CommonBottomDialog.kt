/*
 * Builds a dialog at the bottom of the window from the text rows gathered by Builder, with a
 * cancel row always appended last. Each row dismisses the dialog before running its action.
 */
package com.dorvarex.girgir.framework.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.R

/** A menu sliding up from the bottom: one row per item, then 取消; a tap closes it and runs the item. */
class CommonBottomDialog private constructor(context: Context, items: List<ButtonItem>) : Dialog(context) {

    init {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        (items + ButtonItem(context.getString(R.string.framework_cancel)) {}).forEach { item ->
            list.addView(TextView(context).apply {
                text = item.text
                gravity = Gravity.CENTER
                // Padding is in raw px, not dp.
                setPadding(0, 36, 0, 36)
                setOnClickListener {
                    dismiss()
                    item.action()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(list)
        window?.setGravity(Gravity.BOTTOM)
    }

    class Builder(private val context: Context) {
        private val items = ArrayList<ButtonItem>()

        fun addItem(item: ButtonItem) = apply { items.add(item) }

        fun addItem(text: String, action: () -> Unit) = addItem(ButtonItem(text, action))

        fun addButton(item: ButtonItem) = addItem(item)

        /**
         * Rows are made in the constructor from a new combined list, so items added to the builder
         * after build() do not appear.
         */
        fun build() = CommonBottomDialog(context, items)
    }
}
