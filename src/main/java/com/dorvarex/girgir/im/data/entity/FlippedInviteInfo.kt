/*
 * Holds an invite's text and id, copied from a send-invite response.
 */
package com.dorvarex.girgir.im.data.entity

import com.yy.spf.proto.nano.SpfImdock

/** 亲密聊邀请消息：邀请文字和邀请 id */
class FlippedInviteInfo(var content: String = "", var inviteId: String = "") {
    /**
     * Overwrites both fields in place and returns this.
     */
    fun covertFromPb(resp: SpfImdock.SendInviteImMsgResp) = apply {
        content = resp.content
        inviteId = resp.inviteId
    }
}
