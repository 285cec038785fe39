package com.dorvarex.girgir.im.event

/** IM 打开（登录后）或关闭 */
data class IMOpenStatusEvent(val isOpen: Boolean)
