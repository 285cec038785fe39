/*
 * Each install result is logged under the tag "InstallListener" and reported as a stat.
 */
package com.duowan.appupdatelib.defaultimp

import com.duowan.appupdatelib.Log
import com.duowan.appupdatelib.StatisReporter
import com.duowan.appupdatelib.listener.IInstallListener
import com.yy.hiidostatis.api.StatisContent
import java.io.File

/** The default install listener: logs and reports each install's result. */
class uf973_2 : IInstallListener {
    override fun onInstallResult(apk: File, success: Boolean) {
        Log.Default.i("InstallListener", "install $apk: $success")
        val content = StatisContent()
        // A stage of 30 with state 1 for a success, or 0 for a failure.
        content.put("stage", 30)
        content.put("state", if (success) 1 else 0)
        StatisReporter.Default.report(content)
    }
}
