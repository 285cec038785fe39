package com.dorvarex.girgir.framework.util

/** True only for a non-null true. */
fun Boolean?.isTrue(): Boolean = this == true
