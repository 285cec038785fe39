/*
 * Holds a system tip's text, rich text and click action.
 */
package com.dorvarex.girgir.im.data.entity

/** 系统提示：纯文字 [text]，或富文本 [richTextContent]（调用方也写作 richText） */
class SystemMsgInfo(var text: String? = null, richTextContent: String? = null, richText: String? = null) {
    /**
     * richTextContent wins when both are given; richText is only a fallback, e.g. passing richText
     * "b" alone yields "b".
     */
    var richTextContent: String? = richTextContent ?: richText

    /** 点提示时发出的事件 */
    var action: Any? = null

    constructor(content: String?) : this(text = content)
}
