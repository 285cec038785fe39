package com.dorvarex.girgir.framework.widget.tab

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.R

/** A row of text tabs, one selected at a time (its text coloured as picked); selecting one (a tap or [setSelectTab]) tells [onTabSelect]. */
class TabContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var onTabSelect: ((Int) -> Unit)? = null

    fun setTabs(titles: List<String>) {
        removeAllViews()
        titles.forEachIndexed { index, title ->
            addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setTextColor(context.getColorStateList(R.color.tab_container_text))
                setPadding(24, 12, 24, 12)
                setOnClickListener { setSelectTab(index) }
            })
        }
    }

    /** Selects tab [index]; an index outside the tabs changes nothing. */
    fun setSelectTab(index: Int) {
        if (index !in 0 until childCount) return
        for (i in 0 until childCount) getChildAt(i).isSelected = i == index
        onTabSelect?.invoke(index)
    }
}
