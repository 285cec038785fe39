package com.dorvarex.girgir.framework.util

import android.net.Uri

object ParamUtils {
    /** [url] with the query parameter [key]=[value] added. */
    @JvmStatic
    fun addParam(url: String, key: String, value: String): String =
        Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString()
}
