package com.dorvarex.girgir.im.data.entity

/** 语音消息：文件路径或地址 [path]、时长 [duration]（秒）、是否已听过 [isRead] */
class AudioInfo(var path: String = "", var duration: Int = 0, var isRead: Boolean = false)
