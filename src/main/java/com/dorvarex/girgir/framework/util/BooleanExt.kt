package com.dorvarex.girgir.framework.util

/** True only for a non-null true. */
fun Boolean?.isTrue(): Boolean = this == true

/** [isTrue] read as a property. */
val Boolean?.isTrue: Boolean
    @JvmName("isTrueValue") get() = this == true

/** True unless a non-null false. */
val Boolean?.isTrueOrNull: Boolean
    get() = this != false

fun Int?.orDefault(default: Int = 0): Int = this ?: default
