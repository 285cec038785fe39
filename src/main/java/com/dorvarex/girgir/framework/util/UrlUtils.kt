package com.dorvarex.girgir.framework.util

object UrlUtils {
    /** Whether the user granted the phone-state permission, which page URLs report. */
    @JvmStatic
    var phonePermissionGranted = false
}
