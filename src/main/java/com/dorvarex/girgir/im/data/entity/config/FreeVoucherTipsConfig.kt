/*
 * Tip settings: enabled by default, with empty rich text until configured.
 */
package com.dorvarex.girgir.im.data.entity.config

/** 免费视频券提示配置：是否开启和提示的富文本 */
class FreeVoucherTipsConfig {
    var enable: Boolean = true
    var richText: String = ""
}
