package com.dorvarex.girgir.framework.kt

/** Array.toList under its shrunk name (the callers imported it from kotlin.collections, where no one else may declare it). */
fun <T> Array<out T>.麟(): List<T> = toList()
