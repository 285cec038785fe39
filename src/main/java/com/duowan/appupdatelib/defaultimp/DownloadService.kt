package com.duowan.appupdatelib.defaultimp

import android.os.Handler
import android.os.Looper
import com.duowan.appupdatelib.Log
import com.duowan.appupdatelib.bean.UpdateEntity
import com.duowan.appupdatelib.listener.IFileDownloadListener
import com.duowan.appupdatelib.utils.FileUtils
import com.duowan.appupdatelib.utils.ReportUtils
import com.duowan.appupdatelib.utils.ThreadPoolUtils
import com.duowan.appupdatelib.utils.UpdatePref
import java.io.IOException

/**
 * Downloads a new version's full APK into the update folder through the entity's network service,
 * one at a time, off the main thread; the listener hears progress and result on the main thread.
 */
object DownloadService {
    private const val TAG = "DownloadService"
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var downloading = false

    /** Raised by [cancel]; a download started earlier stops at its next progress. */
    @Volatile
    private var generation = 0

    @JvmStatic
    fun isDownloading() = downloading

    fun start(updateEntity: UpdateEntity, listener: IFileDownloadListener) {
        downloading = true
        val started = generation
        val file = FileUtils.getFile(UpdatePref.instance().getPackageName(), updateEntity.targetApkFileName)
        ThreadPoolUtils.execute(Runnable {
            try {
                updateEntity.networkService!!.download(updateEntity.url, file) { progress, total ->
                    if (generation != started) throw IOException("download cancelled")
                    mainHandler.post { listener.onProgress(progress, total) }
                }
                downloading = false
                mainHandler.post { listener.onCompleted(file, updateEntity) }
            } catch (e: Exception) {
                Log.Default.e(TAG, "download failed: ${updateEntity.url}", e)
                file.delete()
                downloading = false
                ReportUtils.reportErrorCode(502)
                mainHandler.post { listener.onError(e) }
            }
        })
    }

    fun cancel() {
        generation++
    }
}
