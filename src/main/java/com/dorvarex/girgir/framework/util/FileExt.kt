package com.dorvarex.girgir.framework.util

/** The extension of this file path, without the dot ("" when it has none). */
fun String.getFileExtension(): String = substringAfterLast('/').substringAfterLast('.', "")
