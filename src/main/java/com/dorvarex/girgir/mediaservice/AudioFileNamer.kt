package com.dorvarex.girgir.mediaservice

import java.io.File
import tv.athena.util.ufc9a_2

internal object AudioFileNamer {
    private fun getRecordDir(): String {
        return File(ufc9a_2.ﶻ().cacheDir, "audio_record").apply { mkdirs() }.absolutePath
    }

    /**
     * The recording's path: fileName inside the app's record directory.
     */
    fun buildFilePath(fileName: String): String {
        return File(getRecordDir(), fileName).absolutePath
    }
}
