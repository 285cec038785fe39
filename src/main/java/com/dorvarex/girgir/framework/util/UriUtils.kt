package com.dorvarex.girgir.framework.util

import android.net.Uri

object UriUtils {
    /** A video that is fetched (http, https) or resolved (content), not a local file path. */
    @JvmStatic
    fun isVideoUri(uri: Uri): Boolean = uri.scheme in setOf("http", "https", "content")
}
