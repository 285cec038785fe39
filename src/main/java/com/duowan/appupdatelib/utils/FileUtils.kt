package com.duowan.appupdatelib.utils

import com.duowan.appupdatelib.AppContext
import java.io.File

object FileUtils {
    /** [name] in the update folder [folder] under the app's files (the folder is made if missing). */
    @JvmStatic
    fun getFile(folder: String, name: String): File =
        File(File(AppContext.context().filesDir, "update/$folder").apply { mkdirs() }, name)
}
