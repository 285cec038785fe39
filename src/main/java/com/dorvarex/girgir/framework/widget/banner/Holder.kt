package com.dorvarex.girgir.framework.widget.banner

import android.content.Context
import android.view.View

/** One banner page: makes its view, then fills it with the page's item. */
interface Holder<T> {
    fun createView(context: Context?): View?

    fun updateUI(context: Context?, position: Int, data: T?)
}
