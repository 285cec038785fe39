package com.dorvarex.girgir.framework.util

import android.os.Build

object ApkAbiHelper {
    /** The ABI the app runs with: the device's first supported one, e.g. "arm64-v8a". */
    @JvmStatic
    fun getApkAbi(): String = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
}
