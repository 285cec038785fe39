package com.dorvarex.girgir.home.page.search

import android.content.Context
import android.view.View
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout

/** The history chips, wrapped into rows; a tap on a chip hands the listener its position and bean (the chip's tag). */
class SearchFlexLayout(context: Context) : FlexboxLayout(context) {
    private var listener: ((SearchFlexLayout, View, Int, SearchHistoryBean) -> Unit)? = null

    init {
        flexWrap = FlexWrap.WRAP
    }

    fun setOnChildClickListener(listener: (SearchFlexLayout, View, Int, SearchHistoryBean) -> Unit) {
        this.listener = listener
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener { listener?.invoke(this, it, indexOfChild(it), it.tag as SearchHistoryBean) }
    }
}
