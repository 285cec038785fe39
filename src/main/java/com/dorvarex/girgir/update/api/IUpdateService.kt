package com.dorvarex.girgir.update.api

import android.app.Activity

/**
 * 应用升级服务
 */
interface IUpdateService {

    /** 登录页升级检查：服务端要求升级时调用 */
    fun updateOnLoginPage(activity: Activity)
}
