package com.norvino.voicegroup

import com.norvino.voicegroup.chat.CurGroupChatDataCachePool
import com.norvino.voicegroup.chat.data.db.LocalDataSource
import com.norvino.voicegroup.service.VoiceGroupService
import com.yy.spf.groupchat.client.ClientChat
import event.GroupJoinedEvent
import event.LoginSuccessEvent
import event.LogoutEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Session2
import tv.athena.annotation.MessageBinding

/** Opens the group IM for each login and closes it on logout; the user's own group is recovered after each login and join. */
object VoiceGroupLogin {
    @MessageBinding
    fun onLoginSuccessEvent(event: LoginSuccessEvent) {
        VoiceGroupManager.onAppLogin(event.uid, "", event.ticket)
        recoverGroup()
    }

    @MessageBinding
    fun onGroupJoinedEvent(event: GroupJoinedEvent) = recoverGroup()

    /** The groups of the account that logged out are no longer the user's. */
    @MessageBinding
    fun onLogoutEvent(event: LogoutEvent) {
        VoiceGroupManager.logout()
        CurGroupChatDataCachePool.setCachedGroupId(null)
        CurGroupChatDataCachePool.setRecoverGroupId(null)
    }

    /** The group the server has the user in (owner or member): its id is recovered and its session put in the group store. */
    private fun recoverGroup() = MainScope().launch {
        val req = ClientChat.GetGroupInfoReq.newBuilder().setBaseReq(VoiceGroupManager.buildBaseReqForGroup(null)).build()
        val group = VoiceGroupService.request("getGroupInfo", req, ClientChat.GetGroupInfoResp.parser()).first?.groupInfo?.takeIf { it.groupId.isNotEmpty() }
        CurGroupChatDataCachePool.setRecoverGroupId(group?.groupId)
        val uid = VoiceGroupManager.getLoginUid()
        if (group != null) withContext(Dispatchers.IO) {
            val db = LocalDataSource()
            val session = db.getSessionByChannelId(group.groupId, uid) ?: Session2(group.groupId, "$uid", group.groupId, updateTime = System.currentTimeMillis())
            db.insertNewSession(session.copy(groupName = group.name), uid)
        }
    }
}
