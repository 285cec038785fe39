package com.norvino.voicegroup.api

import androidx.lifecycle.MutableLiveData

/** The group chat channel of the voice groups, opened with the IM. */
interface IGroupChatConfigureService {
    fun initGroupChatChannel()

    fun destroyGroupChatChannel()

    /** How many apply to join the user's groups. */
    fun getApplyNum(): MutableLiveData<Int>
}
