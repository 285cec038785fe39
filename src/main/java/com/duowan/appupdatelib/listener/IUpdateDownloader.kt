/*
 * Starts and cancels a new version's download, reporting to the given listener.
 */
package com.duowan.appupdatelib.listener

import com.duowan.appupdatelib.bean.UpdateEntity

interface IUpdateDownloader {
    fun startDownload(updateEntity: UpdateEntity, listener: IFileDownloadListener)

    fun cancelDownload()
}
