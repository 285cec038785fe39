package com.norvino.voicegroup.chat

/** The current group chat's cached ids: the last group shown and the one to recover after a restart. */
object CurGroupChatDataCachePool {
    @Volatile
    private var cachedGroupId: String? = null

    @Volatile
    private var recoverGroupId: String? = null

    fun getCachedGroupId(): String? = cachedGroupId

    fun setCachedGroupId(groupId: String?) {
        cachedGroupId = groupId
    }

    fun getRecoverGroupId(): String? = recoverGroupId

    fun setRecoverGroupId(groupId: String?) {
        recoverGroupId = groupId
    }
}
