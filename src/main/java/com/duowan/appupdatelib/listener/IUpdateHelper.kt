package com.duowan.appupdatelib.listener

import android.content.Context
import com.duowan.appupdatelib.bean.UpdateEntity

/** One check-then-download cycle; see UpdateHelper. */
interface IUpdateHelper {
    /** [type]: 0 for an automatic check, 1 for a manual one. */
    fun checkForUpdate(type: Int)

    fun findNewVersion(updateEntity: UpdateEntity, updateHelper: IUpdateHelper)

    fun noNewVersion(updateHelper: IUpdateHelper)

    fun onBeforeCheck()

    fun onAfterCheck()

    fun getNetworkService(): INetWorkService?

    fun getContext(): Context?

    fun parseJson(json: String): UpdateEntity?

    fun startDownload(updateEntity: UpdateEntity, isWifiOnly: Boolean, callback: InstallCallback? = null)

    /** Told whether the APK handed to the installer went in. */
    interface InstallCallback {
        fun onInstallResult(success: Boolean)
    }
}
