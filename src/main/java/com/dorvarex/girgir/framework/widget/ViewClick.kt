package com.dorvarex.girgir.framework.widget

import android.view.View

/** Runs [block] on a tap, ignoring repeated taps (ViewClickUtil.clickWithTrigger). */
fun View.bindClick(block: (View) -> Unit) = ViewClickUtil.clickWithTrigger(this, block)
