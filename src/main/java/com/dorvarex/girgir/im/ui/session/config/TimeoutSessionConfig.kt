package com.dorvarex.girgir.im.ui.session.config

/**
 * The long-idle session rules (config TIMEOUT_SESSION_CONFIG): the delete tip on a session idle
 * for deleteLongTimeTipsMinute, and the clean-up of sessions without a reply, with low intimacy
 * or idle too long.
 */
class TimeoutSessionConfig {
    var deleteLongTimeSessionEnable = false
    var deleteLongTimeTipsMinute = 0L
    var deleteLongTimeMinute = 0L
    var deleteLongTimeIntimacy = 0L
    var deleteNotReceiveReplyEnable = false
    var deleteNotReceiveReplyMinute = 0L
    var deleteBelowIntimacyEnable = false
    var deleteBelowIntimacy = 0L
    var timeoutMinute = 0L
    var tipsTitle = ""
    var tipsContent = ""
}
