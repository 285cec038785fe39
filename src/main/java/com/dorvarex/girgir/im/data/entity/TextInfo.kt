package com.dorvarex.girgir.im.data.entity

/** 文字消息的内容 */
class TextInfo(var text: String = "")
