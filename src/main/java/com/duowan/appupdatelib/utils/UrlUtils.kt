package com.duowan.appupdatelib.utils

object UrlUtils {
    /** The system property that names the update server's base URL, e.g. a local one. */
    const val SERVER_PROPERTY = "girgir.update.server"
    private const val SERVER = "https://update.sampleapps.example"

    @JvmStatic
    fun getCheckUrl(appId: String): String = "${System.getProperty(SERVER_PROPERTY) ?: SERVER}/upgrade/$appId/check"
}
