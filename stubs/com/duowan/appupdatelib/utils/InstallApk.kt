// Stand-in for the system package installer (no device to install on here): records each APK it
// is handed, and tells the install listener and the callback whether it went in (a missing file
// does not).
package com.duowan.appupdatelib.utils

import com.duowan.appupdatelib.InstallListenerHolder
import com.duowan.appupdatelib.listener.IUpdateHelper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object InstallApk {
    /** The APKs installed so far, oldest first. */
    val installed: MutableList<File> = CopyOnWriteArrayList()

    @JvmStatic
    fun installApp(file: File, callback: IUpdateHelper.InstallCallback?) {
        val success = file.isFile
        if (success) installed.add(file)
        InstallListenerHolder.Default.listener?.onInstallResult(file, success)
        callback?.onInstallResult(success)
    }
}
