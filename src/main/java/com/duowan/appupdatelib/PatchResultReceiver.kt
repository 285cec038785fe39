/*
 * Handles the result broadcast of one PatchMergeTask. A result of 0 reports the merge time and
 * passes the merged file to the download listener. Any other value, including a missing extra
 * (default -1), reports failure, deletes the source, target and diff files, resets the upgrade
 * type to 0 and falls back to a full download. The receiver then unregisters itself.
 */
package com.duowan.appupdatelib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.duowan.appupdatelib.utils.UpdatePref
import com.yy.hiidostatis.api.StatisContent
import java.io.File

internal class PatchResultReceiver(
    private val task: PatchMergeTask,
    private val startTime: Long
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.Default.i("UpdateHelper", "broadcastReceiver onReceive")
        val result = intent!!.getIntExtra("argument_result", -1)
        if (result == 0) {
            try {
                val statisContent = StatisContent()
                // Merge time in ms since the task ran, e.g. started at 1000 and received at 4500
                // gives 3500.
                statisContent.put("mergeconsume", System.currentTimeMillis() - startTime)
                statisContent.put("ruleid", task.entity.ruleId)
                statisContent.put("targetver", task.entity.ver)
                statisContent.put("upgradetype", task.entity.upgradetype)
                statisContent.put("state", 1)
                statisContent.put("stage", 20)
                StatisReporter.Default.report(statisContent)
            } catch (e: Exception) {
                Log.Default.e("DefaultNetworkService", e)
            }

            task.helper.getFileDownloadListener().onCompleted(task.targetFile, task.entity)
        } else {
            task.helper.reportMergeFailure(task.entity, startTime)
            task.helper.getFileDownloadListener()
                .onError(Exception("差分升级合并失败"))
            try {
                File(task.sourceApkPath).delete()
                task.targetFile.delete()
                task.diffFile.delete()
            } catch (e: Exception) {
                Log.Default.e("UpdateHelper", e)
            }
            task.entity.setUpgradetype(0)
            UpdatePref.instance().setUpgradeType(0)
            // The source APK was deleted above, so downloadApk's source check fails and it goes
            // straight to a full download.
            task.helper.downloadApk(task.entity, task.wifiOnly, task.callback)
        }
        task.helper.getAppContext().unregisterReceiver(this)
    }
}
