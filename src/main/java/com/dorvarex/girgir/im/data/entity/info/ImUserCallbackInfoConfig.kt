/*
 * Holds the callback feature's config and builds the callback message body from it.
 */
package com.dorvarex.girgir.im.data.entity.info

/** 召唤玩法的配置：弹窗文字、消耗的钻石和金币、消息文字和回复文字 */
class ImUserCallbackInfoConfig {
    var popContent: String = ""
    var diamond: Long = 0
    var gold: Long = 0
    var oldVersionContent: String = ""
    var replyContent: String = ""

    /**
     * Copies only replyContent; the new info starts in state 1 by its default.
     */
    fun convertToImUserCallbackInfo() = ImUserCallbackInfo(replyContent = replyContent)
}

/** 召唤消息：状态（1 待回应）和回复文字 */
class ImUserCallbackInfo(var userCallbackState: Int = 1, var replyContent: String = "")
