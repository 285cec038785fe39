/*
 * Shortcuts for views: click listeners, visibility, and the top margin.
 */
package com.norvino.voicegroup.util

import android.view.View
import android.view.ViewGroup

fun View.setClickListener(listener: (View) -> Unit) = setOnClickListener(listener)

fun View.setOnClick(listener: (View) -> Unit) = setOnClickListener(listener)

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.setTopMargin(margin: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.topMargin = margin
        // Setting the params again makes the view lay out anew. Views without margin params are
        // left as they are.
        layoutParams = it
    }
}
