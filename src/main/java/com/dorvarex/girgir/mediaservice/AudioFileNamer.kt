package com.dorvarex.girgir.mediaservice

internal object AudioFileNamer {
    private fun getRecordDir(): String {
        return ""
    }

    /**
     * Ignores fileName and always returns an empty string.
     */
    fun buildFilePath(fileName: String): String {
        return ""
    }
}
