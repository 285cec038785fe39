package com.duowan.appupdatelib.defaultimp

import com.duowan.appupdatelib.Log
import com.duowan.appupdatelib.bean.UpdateEntity
import com.duowan.appupdatelib.listener.IFileDownloadListener
import com.duowan.appupdatelib.utils.InstallApk
import java.io.File

/**
 * The default download listener: a new version that is in (downloaded or merged) goes to the
 * installer, and the older APKs and patches beside it are deleted.
 */
class ufc0c_2 : IFileDownloadListener {
    override fun onProgress(progress: Long, total: Long) = Log.Default.i(TAG, "download $progress/$total")

    override fun onCompleted(file: File, updateEntity: UpdateEntity) {
        file.parentFile?.listFiles()?.filter { it != file }?.forEach { it.delete() }
        InstallApk.installApp(file, null)
    }

    override fun onError(e: Exception) = Log.Default.e(TAG, "download failed", e)

    companion object {
        private const val TAG = "DownloadListener"
    }
}
