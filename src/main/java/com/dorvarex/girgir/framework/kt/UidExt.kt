package com.dorvarex.girgir.framework.kt

/** This id as a uid: [default] when it is not a positive one. */
fun Long?.toUid(default: Long = 0L): Long = this?.takeIf { it > 0 } ?: default
