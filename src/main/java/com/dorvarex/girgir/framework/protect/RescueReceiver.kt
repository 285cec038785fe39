package com.dorvarex.girgir.framework.protect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import log.Logger

/**
 * Answers the app's own "<package>.RESCUE" broadcast with the rescue record: the app's name, the
 * device id, whether it is a debug build, and how many crashes [JavaCrashRescue] has rescued (as
 * the result of an ordered broadcast, and in the log).
 */
object RescueReceiver {
    private const val TAG = "RescueReceiver"

    @JvmStatic
    fun register(context: Context, app: String, debug: Boolean, deviceId: String) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val record = "app=$app device=$deviceId debug=$debug rescued=${JavaCrashRescue.rescued.size}"
                Logger.info(TAG, record)
                if (isOrderedBroadcast) resultData = record
            }
        }
        ContextCompat.registerReceiver(
            context.applicationContext, receiver,
            IntentFilter(context.packageName + ".RESCUE"), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }
}
