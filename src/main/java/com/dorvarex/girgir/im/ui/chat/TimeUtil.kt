package com.dorvarex.girgir.im.ui.chat

import com.dorvarex.girgir.profile.api.IUserService
import service.ServiceLocator

/** The server's time, as the user service keeps it. */
object TimeUtil {
    @JvmStatic
    fun getCurrentSvrTimeStampMills(): Long = ServiceLocator.find(IUserService::class.java)?.getNowTime() ?: System.currentTimeMillis()
}
