/*
 * Wraps the home_search_empty_content layout as a view that the results list shows as its empty
 * state, and lets callers show or hide it.
 */
package com.dorvarex.girgir.home.page.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.dorvarex.girgir.home.R

class EmptySearchContent @JvmOverloads constructor(context: Context) : LinearLayout(context, null, 0) {
    init {
        LayoutInflater.from(context).inflate(R.layout.home_search_empty_content, this, true)
    }

    fun showEmpty(show: Boolean) {
        visibility = if (show) View.VISIBLE else View.GONE
    }
}
