/*
 * Holds one rich-text string, empty until set.
 */
package com.dorvarex.girgir.im.data.entity

/** 配置下发的系统提示：URL 编码的富文本 */
class SystemMsgConfig {
    var richText: String = ""
}
