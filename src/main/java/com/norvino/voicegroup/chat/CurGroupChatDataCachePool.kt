package com.norvino.voicegroup.chat

import com.duowan.voice.family.protocol.service.FamilySvcAggregation

/** The current group chat's cached ids and members: the last group shown and the one to recover after a restart. */
object CurGroupChatDataCachePool {
    @Volatile
    private var cachedGroupId: String? = null

    @Volatile
    private var recoverGroupId: String? = null

    @Volatile
    private var memberInfos: List<FamilySvcAggregation.GroupMember>? = null

    fun getCachedGroupId(): String? = cachedGroupId

    fun currentGroupId(): String? = cachedGroupId

    /** The members of the current group, as its chat last had them. */
    fun memberInfos(): List<FamilySvcAggregation.GroupMember>? = memberInfos

    fun setMemberInfos(members: List<FamilySvcAggregation.GroupMember>?) {
        memberInfos = members
    }

    fun setCachedGroupId(groupId: String?) {
        cachedGroupId = groupId
    }

    fun getRecoverGroupId(): String? = recoverGroupId

    fun setRecoverGroupId(groupId: String?) {
        recoverGroupId = groupId
    }
}
