package com.duowan.appupdatelib

import com.duowan.appupdatelib.bean.UpdateEntity
import java.io.File

internal class ApkDeleteTask(
    private val apkInfo: UpdateEntity,
    private val file: File
) : Runnable {
    /**
     * Runs on the main thread. A failed delete is logged, not thrown.
     */
    override fun run() {
        try {
            file.delete()
        } catch (e: Exception) {
            Log.Default.e("UpdateHelper", "Delete apk error.", e)
        }
    }
}
