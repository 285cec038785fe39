package com.dorvarex.girgir.im.data.entity

/** 动图消息：图标 [icon] 和 svga 动画地址 [svgaUrl] */
class DynamicImgInfo(var icon: String = "", var svgaUrl: String = "")
