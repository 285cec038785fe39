/*
 * Runs every download on one shared background thread, so downloads happen one at a time in the
 * order they are asked for: fetch to a temp file, check, rename to the zip, unzip and check the
 * pack when asked, then report on the main thread. The wrapper's state and path change only on
 * success, on the main thread, just before the callback.
 */
package com.dorvarex.girgir.videobeauty.repository

import android.os.Handler
import android.os.Looper
import com.dorvarex.girgir.videobeauty.bean.BeautyFileWrapper
import com.dorvarex.girgir.videobeauty.utils.LogUtil
import com.dorvarex.girgir.videobeauty.utils.StickerPackChecker
import okhttp3.OkHttpClient
import okhttp3.Request
import service.ServiceLocator
import tv.athena.http.HttpService
import tv.athena.http.api.IHttpService
import tv.athena.util.encode.ufdc5_2
import java.io.File
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

/** Downloads beauty resources through the app's HTTP client and unpacks them. */
open class BeautyDataManager {

    /**
     * Downloads file.url to downloadPath, checks it against file.md5 (when given), moves it to
     * zipPath and, for type 1 (a pack), unzips it into packPath. On success the file is DONE at
     * packPath for a pack, or at zipPath otherwise. The callback runs on the main thread.
     */
    open fun downloadFile(file: BeautyFileWrapper, zipPath: String, packPath: String, type: Int, dir: String,
                          downloadPath: String, callback: Companion.Callback) {
        val url = file.url
        executor.execute {
            val ok = try {
                File(dir).mkdirs()
                // A null url throws here and, like every failure in this block, ends in onError.
                val request = Request.Builder().url(url!!).build()
                httpClient().newCall(request).execute().use { response ->
                    val body = response.body()
                    if (!response.isSuccessful || body == null) throw IllegalStateException("http ${response.code()}")
                    File(downloadPath).outputStream().use { body.byteStream().copyTo(it) }
                }
                val download = File(downloadPath)
                // The check is skipped when md5 is null or empty; the comparison ignores case.
                if (!file.md5.isNullOrEmpty() && !ufdc5_2.卵(download).equals(file.md5, true)) throw IllegalStateException("md5 mismatch")
                val zip = File(zipPath)
                // Any earlier zip is removed first; a rename that still fails ends in onError.
                zip.delete()
                if (!download.renameTo(zip)) throw IllegalStateException("rename failed")
                if (type == 1) unzip(zip, File(packPath))
                // The block's value: true for any type other than 1, and for a pack only when the
                // unpacked folder holds at least one file.
                type != 1 || StickerPackChecker.isValidPack(packPath)
            } catch (e: Exception) {
                LogUtil.info(TAG, "download ${file.name} failed: $e")
                false
            } finally {
                // Runs on every path; after a successful rename the temp file is already gone, so
                // this only clears partial downloads.
                File(downloadPath).delete()
            }
            main.post {
                if (ok) {
                    file.fileState = BeautyFileWrapper.FileState.DONE
                    file.beautyFilePath = if (type == 1) packPath else zipPath
                    callback.onSuccess(file)
                } else {
                    callback.onError()
                }
            }
        }
    }

    private fun unzip(zip: File, pack: File) {
        // The pack folder is emptied first, so files from an earlier unpacking do not linger.
        pack.deleteRecursively()
        pack.mkdirs()
        ZipInputStream(zip.inputStream()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val out = File(pack, entry.name)
                // Entries whose resolved path falls outside the pack folder, such as names
                // containing ../, are skipped and written nowhere.
                if (!out.canonicalPath.startsWith(pack.canonicalPath + File.separator)) continue
                if (entry.isDirectory) out.mkdirs() else out.apply { parentFile?.mkdirs() }.outputStream().use { input.copyTo(it) }
            }
        }
    }

    companion object {
        private const val TAG = "BeautyDataManager"
        private val executor = Executors.newSingleThreadExecutor()
        private val main = Handler(Looper.getMainLooper())

        /** The app's HTTP client (the HttpService the Application registered). */
        fun httpClient(): OkHttpClient =
            (ServiceLocator.getService(IHttpService::class.java) as? HttpService)?.client ?: OkHttpClient()

        interface Callback {
            fun onSuccess(result: BeautyFileWrapper)
            fun onError()
        }
    }
}
