package com.norvino.voicegroup.chat

/** The group chat channel the app is connected to. */
object ChannelConnectManager {
    @Volatile
    private var currentGroupId: String? = null

    fun getCurrentGroupId(): String? = currentGroupId

    fun setCurrentGroupId(groupId: String?) {
        currentGroupId = groupId
    }
}
