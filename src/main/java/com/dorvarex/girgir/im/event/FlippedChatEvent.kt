package com.dorvarex.girgir.im.event

/** 点了亲密聊提示：开通（true）或邀请对方开通 */
class FlippedChatEvent(val isInviteOrOpen: Boolean)
