/*
 * Starts a diff-patch merge on the main thread. It registers a receiver for
 * "action_patch_broadcast" before asking YYPatchService to build targetFile from the source APK
 * and diffFile, so the receiver is in place before a result can arrive. The receiver gets this
 * task and the start time.
 */
package com.duowan.appupdatelib

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.duowan.appupdatelib.bean.UpdateEntity
import com.duowan.appupdatelib.listener.IUpdateHelper
import com.yy.patch.YYPatchService
import java.io.File

internal class PatchMergeTask(
    val helper: UpdateHelper,
    val entity: UpdateEntity,
    val targetFile: File,
    val sourceApkPath: String,
    val diffFile: File,
    val wifiOnly: Boolean,
    val callback: IUpdateHelper.InstallCallback?
) : Runnable {
    override fun run() {
        val startMergeTime = System.currentTimeMillis()
        val patchReceiver = PatchResultReceiver(this, startMergeTime)
        val filter = IntentFilter()
        filter.addAction("action_patch_broadcast")
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // this broadcast to it.
        if (Build.VERSION.SDK_INT >= 33) {
            helper.getAppContext().registerReceiver(patchReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            helper.getAppContext().registerReceiver(patchReceiver, filter)
        }
        YYPatchService.startPatch(
            helper.getAppContext(), sourceApkPath, targetFile.path, diffFile.path
        )
    }
}
