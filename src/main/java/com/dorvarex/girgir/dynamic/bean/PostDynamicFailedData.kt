package com.dorvarex.girgir.dynamic.bean

/** The JSON a refused post or comment carries in its message: the text to show and a link. */
data class PostDynamicFailedData(val content: String, val url: String)
