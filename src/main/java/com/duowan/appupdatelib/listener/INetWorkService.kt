package com.duowan.appupdatelib.listener

import java.io.File
import java.io.IOException

/** The update library's HTTP: blocking calls, made off the main thread. */
interface INetWorkService {
    /** Posts [params] as a form to [url] and returns the answer's body. */
    @Throws(IOException::class)
    fun post(url: String, params: Map<String, String>): String

    /** Saves [url]'s body to [file], telling [progress] the bytes so far and the total (-1 when unknown). */
    @Throws(IOException::class)
    fun download(url: String, file: File, progress: (Long, Long) -> Unit)
}
