package com.dorvarex.girgir.im

import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.norvino.voicegroup.VoiceGroupManager
import com.norvino.voicegroup.api.IGroupChatConfigureService
import com.norvino.voicegroup.apply.ApplyRepository
import com.norvino.voicegroup.chat.data.db.LocalDataSource
import family.FamilySessionInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The group chat's channel, opened and closed with the group IM: while open, the user's family group
 * session (the latest of the group chat's stored sessions, with its last message) goes to the chat tab.
 */
class GroupChatConfigureService : IGroupChatConfigureService {
    private var sessions: Job? = null

    override fun initGroupChatChannel() {
        val uid = VoiceGroupManager.getLoginUid()
        sessions?.cancel()
        sessions = MainScope().launch {
            LocalDataSource().getSessionsWithLastMsgFlow(uid).collect { list ->
                familySession.value = list.maxByOrNull { it.session.updateTime }?.let {
                    FamilySessionInfo(it.session.groupId.toLongOrNull() ?: 0L, it.session.groupName, it.lastMsg?.content ?: "")
                }
            }
        }
    }

    override fun destroyGroupChatChannel() {
        sessions?.cancel()
        familySession.value = null
    }

    override fun getApplyNum() = ApplyRepository.applyNum

    companion object {
        val familySession = SafeLiveData<FamilySessionInfo>()
    }
}
