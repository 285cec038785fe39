/*
 * Hands each start and cancel to the DownloadService singleton, so every instance shares one
 * download state.
 */
package com.duowan.appupdatelib.defaultimp

import com.duowan.appupdatelib.bean.UpdateEntity
import com.duowan.appupdatelib.listener.IFileDownloadListener
import com.duowan.appupdatelib.listener.IUpdateDownloader

class DefaultDownloader : IUpdateDownloader {
    override fun startDownload(updateEntity: UpdateEntity, listener: IFileDownloadListener) =
        DownloadService.start(updateEntity, listener)

    override fun cancelDownload() = DownloadService.cancel()
}
