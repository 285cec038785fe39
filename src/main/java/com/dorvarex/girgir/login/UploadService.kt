/*
 * Reads the whole file into memory, then hands the bytes and the path folder/fileName to
 * DynamicRepository.uploadMedia; an unreadable file or an empty or null reply ends in
 * onDataNotAvailable with code -1.
 */
package com.dorvarex.girgir.login

import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.dynamic.repository.DynamicRepository
import java.io.File
import log.Logger

/** Uploads to the CDN the way the moments do (DynamicRepository.uploadMedia); the answer comes on the main thread. */
class UploadService : IUploadService {
    override fun uploadFile(filePath: String, folder: String, fileName: String, callback: IDataCallback<String>, isImage: Boolean) {
        // A read failure reports the exception message, or the path when it has none, and skips
        // the upload.
        val data = runCatching { File(filePath).readBytes() }.getOrElse {
            callback.onDataNotAvailable(-1, it.message ?: filePath)
            return
        }
        Logger.info("UploadService", "upload $folder/$fileName (${data.size} bytes, image $isImage)")
        DynamicRepository.uploadMedia(data, "$folder/$fileName") { resp ->
            if (resp != null && resp.url.isNotEmpty()) callback.onDataLoaded(resp.url) else callback.onDataNotAvailable(-1, "upload failed")
        }
    }
}
