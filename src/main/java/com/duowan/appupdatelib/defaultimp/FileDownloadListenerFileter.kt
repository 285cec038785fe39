/*
 * Progress and errors pass straight through. onCompleted hashes the file and reports the result as
 * a stage-10 stat, with state 1 or 0. It forwards the file only when the hash matches.
 */
package com.duowan.appupdatelib.defaultimp

import android.content.Context
import android.widget.Toast
import com.dorvarex.girgir.R
import com.duowan.appupdatelib.Log
import com.duowan.appupdatelib.StatisReporter
import com.duowan.appupdatelib.bean.UpdateEntity
import com.duowan.appupdatelib.listener.IFileDownloadListener
import com.duowan.appupdatelib.utils.MD5Utils
import com.duowan.appupdatelib.utils.ReportUtils
import com.yy.hiidostatis.api.StatisContent
import java.io.File
import java.io.IOException

/**
 * Passes a download's callbacks on to [listener], but a downloaded file whose MD5 is not the
 * entity's is refused: it is deleted, the user is told, and the listener gets onError instead.
 */
class FileDownloadListenerFileter(
    private val context: Context,
    private val entity: UpdateEntity,
    private val listener: IFileDownloadListener
) : IFileDownloadListener {

    override fun onProgress(progress: Long, total: Long) = listener.onProgress(progress, total)

    override fun onCompleted(file: File, updateEntity: UpdateEntity) {
        // A read failure becomes an empty hash instead of an exception thrown on the main thread,
        // and the comparison below then decides.
        val md5 = try {
            MD5Utils.getFileMD5String(file)
        } catch (e: IOException) {
            ""
        }
        val content = StatisContent()
        content.put("targetver", entity.ver)
        // The fields reported come from the constructor's entity, not from the updateEntity the
        // downloader passes in.
        content.put("upgradetype", entity.upgradetype)
        content.put("stage", 10)
        // Case is ignored because MD5Utils yields lower-case hex while the expected value may not
        // be: "AB12…" matches "ab12…".
        if (!entity.md5.equals(md5, ignoreCase = true)) {
            Log.Default.w(TAG, "refused $file: md5 $md5, expected ${entity.md5}")
            // The file is deleted first, so a rejected APK is not left in the update folder for a
            // later step to pick up.
            file.delete()
            ReportUtils.reportErrorCode(505)
            content.put("state", 0)
            StatisReporter.Default.report(content)
            Toast.makeText(context, R.string.update_md5_error, Toast.LENGTH_SHORT).show()
            listener.onError(IOException("md5 mismatch: $file"))
            // Returning here keeps the listener from getting onCompleted as well as onError.
            return
        }
        content.put("state", 1)
        StatisReporter.Default.report(content)
        listener.onCompleted(file, updateEntity)
    }

    override fun onError(e: Exception) = listener.onError(e)

    companion object {
        private const val TAG = "FileDownloadListener"
    }
}
