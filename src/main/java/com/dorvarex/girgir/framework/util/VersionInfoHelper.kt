package com.dorvarex.girgir.framework.util

import android.content.Context
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat

/** The installed app's version, from its package info. */
object VersionInfoHelper {
    var localVersionName = ""
        private set
    var localVersionCode = 0L
        private set

    @JvmStatic
    fun getVersionCode(context: Context): String = PackageInfoCompat.getLongVersionCode(packageInfo(context)).toString()

    /** Reads the app's own version name and code into [localVersionName] and [localVersionCode]. */
    @JvmStatic
    fun initLocalVersionInfo() {
        val info = packageInfo(ActivityTracker.context)
        localVersionName = info.versionName.orEmpty()
        localVersionCode = PackageInfoCompat.getLongVersionCode(info)
    }

    private fun packageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)
}
