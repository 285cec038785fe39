package com.norvino.voicegroup.api

import androidx.lifecycle.MutableLiveData

/** The group chat's channel, following the group IM's state, and the count of join requests. */
interface IGroupChatConfigureService {
    fun initGroupChatChannel()
    fun destroyGroupChatChannel()
    fun getApplyNum(): MutableLiveData<Int>?
}
