package com.dorvarex.girgir.framework.util

import android.content.Context

/** Network helpers; [init] gives them the app's context. */
object NetUtil {
    lateinit var context: Context
        private set

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
