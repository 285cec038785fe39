package com.dorvarex.girgir.dynamic.bean

/** A post's summary handed to the chat opened from it. */
data class DynamicTransInfo(val dynamicId: Long, val content: String, val ctime: Long, val pic: String)
