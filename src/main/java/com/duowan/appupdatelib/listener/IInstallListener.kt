package com.duowan.appupdatelib.listener

import java.io.File

/** Told whether an APK handed to the installer went in. */
interface IInstallListener {
    fun onInstallResult(apk: File, success: Boolean)
}
