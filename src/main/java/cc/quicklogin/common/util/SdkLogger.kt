/*
 * Logs errors to logcat under one tag, printing null as "null".
 */
package cc.quicklogin.common.util

import android.util.Log

/**
 * 一键登录 SDK 的日志
 */
object SdkLogger {
    private const val TAG = "QuickLoginSdk"

    @JvmStatic
    fun error(msg: String?) {
        Log.e(TAG, msg ?: "null")
    }
}
