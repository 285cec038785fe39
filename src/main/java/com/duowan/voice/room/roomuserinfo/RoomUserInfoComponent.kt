package com.duowan.voice.room.roomuserinfo

import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.duowan.voice.room.LiveBaseFragment
import com.girgir.proto.nano.GirgirUser
import log.Logger
import service.ServiceLocator

/** The room's user card part. */
class RoomUserInfoComponent : LiveBaseFragment() {
    /** The seats changed: the cards shown follow. */
    fun refreshUserInfo() {
        Logger.info(getLogTag(), "refreshUserInfo")
    }

    /** Says hello to [user]: opens the chat with them; [onDone] once it is open. */
    fun accost(user: GirgirUser.UserInfo, fromCard: Boolean, onDone: () -> Unit) {
        val context = context ?: return onDone()
        ServiceLocator.getService(IIMChatService::class.java)?.toChat(context, user.uid, ChatFrom.HOME)
        onDone()
    }
}
