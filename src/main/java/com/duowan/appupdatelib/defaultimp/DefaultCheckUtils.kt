/*
 * Runs the version check as a background task that posts the request's form fields and carries the
 * raw answer back to the main thread. There the helper's checking flag is cleared and onAfterCheck
 * is called. Then the answer is parsed: an entity goes to findNewVersion, and a null parse goes to
 * noNewVersion.
 */
package com.duowan.appupdatelib.defaultimp

import android.os.Handler
import android.os.Looper
import com.duowan.appupdatelib.Log
import com.duowan.appupdatelib.UpdateHelper
import com.duowan.appupdatelib.bean.RequestEntity
import com.duowan.appupdatelib.listener.IUpdateChecker
import com.duowan.appupdatelib.listener.IUpdateHelper
import com.duowan.appupdatelib.utils.ReportUtils
import com.duowan.appupdatelib.utils.ThreadPoolUtils

/**
 * Posts the check through the helper's network service off the main thread, then answers the
 * helper on the main thread. A failed check tells the helper only that the check is over.
 */
class DefaultCheckUtils : IUpdateChecker {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun checkVersion(url: String, entity: RequestEntity, updateHelper: IUpdateHelper) {
        ThreadPoolUtils.execute(Runnable {
            val answer = try {
                // The helper must supply a network service. A null one throws here, and that is
                // caught below like any other failure, so it is reported as 501.
                updateHelper.getNetworkService()!!.post(url, entity.toParams())
            } catch (e: Exception) {
                Log.Default.e(TAG, "check failed: $url", e)
                ReportUtils.reportErrorCode(501)
                null
            }
            // This runs for success and failure alike, so the checking flag and onAfterCheck are
            // always reset before any dialog can follow.
            mainHandler.post {
                (updateHelper as? UpdateHelper)?.checking = false
                updateHelper.onAfterCheck()
                // A null answer means the post failed, so neither findNewVersion nor noNewVersion
                // is called.
                if (answer != null) {
                    val updateEntity = updateHelper.parseJson(answer)
                    if (updateEntity != null) {
                        updateHelper.findNewVersion(updateEntity, updateHelper)
                    } else {
                        updateHelper.noNewVersion(updateHelper)
                    }
                }
            }
        })
    }

    companion object {
        private const val TAG = "DefaultCheckUtils"
    }
}
