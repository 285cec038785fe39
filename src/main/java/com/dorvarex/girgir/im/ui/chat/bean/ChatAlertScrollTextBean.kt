/*
 * Mutable holder whose lists start empty, whose counts start at zero, and whose screen crossing
 * defaults to eight seconds.
 */
package com.dorvarex.girgir.im.ui.chat.bean

/** 私聊防骗滚动提示的配置：男女各自的文字、滚几轮、滚过一屏的秒数 */
class ChatAlertScrollTextBean {
    var imFemaleAlertText: List<String> = emptyList()
    var imMaleAlertText: List<String> = emptyList()
    var scrollNum: Int = 0
    var scrollCount: Int = 0
    var scrollScreenWidthTime: Int = 8
}
