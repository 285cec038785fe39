/*
 * Decides whether a confession-gift notice is dropped: it is kept only when the current account's
 * uid matches the uid of one of the first two listed users.
 */
package com.dorvarex.girgir.im.ui.chat

import com.girgir.proto.nano.GirgirNotice
import com.dorvarex.girgir.home.api.ConfessionGiftDataFilter

import account.AccountManager

class ChatConfessionGiftFilter: ConfessionGiftDataFilter {
    override fun drop(data: GirgirNotice.ConfessionGiftMessage): Boolean {
        val user1 = if (data.userInfos.isNotEmpty()) data.userInfos[0] else null
        // Users past the second entry are never checked.
        val user2 = if (data.userInfos.size > 1) data.userInfos[1] else null
        val uid = AccountManager.getUid()
        return !(user1?.uid == uid || user2?.uid == uid)
    }
}
