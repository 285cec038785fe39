package com.dorvarex.girgir.home.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Tells of taps on the rows of the list it is attached to, by adapter position. */
abstract class ItemClickListener : RecyclerView.OnChildAttachStateChangeListener {
    private var list: RecyclerView? = null

    fun attach(recyclerView: RecyclerView) {
        list = recyclerView
        recyclerView.addOnChildAttachStateChangeListener(this)
        滑()
    }

    /** Called once the listener is attached to its list. */
    abstract fun 滑()

    abstract fun onItemClick(view: View?, position: Int)

    override fun onChildViewAttachedToWindow(view: View) =
        view.setOnClickListener { onItemClick(it, list?.getChildAdapterPosition(it) ?: RecyclerView.NO_POSITION) }

    override fun onChildViewDetachedFromWindow(view: View) = view.setOnClickListener(null)
}
