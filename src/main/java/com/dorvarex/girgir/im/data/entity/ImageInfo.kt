package com.dorvarex.girgir.im.data.entity

/** 图片消息：本地路径 [path]、地址 [url] 和宽高 */
class ImageInfo(var path: String = "", var url: String = "", var width: Int = 0, var height: Int = 0)
