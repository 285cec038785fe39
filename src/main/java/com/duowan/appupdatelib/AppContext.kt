package com.duowan.appupdatelib

import android.content.Context
import tv.athena.util.AppRuntime

/** The application's context for the update library. */
object AppContext {
    @JvmStatic
    fun context(): Context = AppRuntime.getAppContext()
}
