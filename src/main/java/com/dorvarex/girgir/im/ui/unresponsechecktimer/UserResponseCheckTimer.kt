package com.dorvarex.girgir.im.ui.unresponsechecktimer

import android.os.Handler
import android.os.Looper

/** A timer that checks whether a chat got its reply; the session page stops it when its view goes. */
class UserResponseCheckTimer private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    fun stop() = handler.removeCallbacksAndMessages(null)

    companion object {
        @JvmStatic
        val instance by lazy { UserResponseCheckTimer() }
    }
}
