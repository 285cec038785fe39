package com.duowan.appupdatelib.listener

import com.duowan.appupdatelib.bean.UpdateEntity
import java.io.File

/** A new version's download: its progress (bytes so far of total, -1 when unknown) and result. */
interface IFileDownloadListener {
    fun onProgress(progress: Long, total: Long)

    fun onCompleted(file: File, updateEntity: UpdateEntity)

    fun onError(e: Exception)
}
