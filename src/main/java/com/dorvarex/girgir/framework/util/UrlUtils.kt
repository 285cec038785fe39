package com.dorvarex.girgir.framework.util

import java.security.MessageDigest

object UrlUtils {
    /** Whether the user granted the phone-state permission, which page URLs report. */
    @JvmStatic
    var phonePermissionGranted = false

    /** The lower-case hex MD5 of [text], or null for none. */
    @JvmStatic
    fun md5(text: String?): String? =
        text?.let { MessageDigest.getInstance("MD5").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }
}
