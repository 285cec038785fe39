package com.dorvarex.girgir.framework.widget

import android.view.View

/** Runs [block] on a tap, ignoring quick repeated taps (ViewClickUtil). */
fun View.onClick(block: (View) -> Unit) = ViewClickUtil.clickWithTrigger(this, block)

/** [onClick] under the name the dialogs use. */
fun View.onSafeClick(block: (View) -> Unit) = onClick(block)

/** [onClick] under the names the gift panel and chat use. */
fun View.setOnClick(block: (View) -> Unit) = onClick(block)

fun View.setOnSingleClickListener(block: (View) -> Unit) = onClick(block)

fun View.setOnSingleClick(block: (View) -> Unit) = onClick(block)
