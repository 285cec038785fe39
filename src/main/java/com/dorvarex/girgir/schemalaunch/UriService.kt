/*
 * Opens a uri with a VIEW intent from the current activity, or from the application context with a
 * new task when there is none. A uri with no activity to handle it is only logged.
 */
package com.dorvarex.girgir.schemalaunch

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.dorvarex.girgir.framework.util.ActivityTracker
import log.Logger

/**
 * 链接跳转：在当前页面上打开 uri 的页面（无当前页面时从应用打开）。
 */
class UriService : IUriService {

    override fun handleUri(uri: String) {
        Logger.info("UriService", "handleUri $uri")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        val activity = ActivityTracker.getCurrentActivity()
        try {
            // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (activity != null) activity.startActivity(intent)
            else ActivityTracker.getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Logger.info("UriService", "no activity for $uri")
        }
    }
}
