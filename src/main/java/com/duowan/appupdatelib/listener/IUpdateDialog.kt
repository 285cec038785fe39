package com.duowan.appupdatelib.listener

import com.duowan.appupdatelib.bean.UpdateEntity
import java.io.File

/** The dialogs of an update cycle. */
interface IUpdateDialog {
    fun showForceDialog(updateEntity: UpdateEntity, updateHelper: IUpdateHelper)

    fun showAutoUpdateDialog(updateEntity: UpdateEntity, updateHelper: IUpdateHelper)

    fun showManualUpdateDialog(updateEntity: UpdateEntity, updateHelper: IUpdateHelper)

    fun showNoUpdateDialog(updateHelper: IUpdateHelper)

    fun showIsDownloading(updateHelper: IUpdateHelper)

    /** Offers to install [file], the new version already downloaded. */
    fun fileExsitsPrompt(updateEntity: UpdateEntity, file: File, isForce: Boolean)
}
