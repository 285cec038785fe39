// Stand-in for the YY mobile config SDK (not available): the app context, from AppRuntime.
package com.yy.mobile.config

import android.content.Context
import tv.athena.util.AppRuntime

class BasicConfig private constructor() {
    val appContext: Context get() = AppRuntime.getAppContext()

    companion object {
        private val instance = BasicConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
