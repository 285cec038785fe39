package com.norvino.voicegroup.detail.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvino.voicegroup.VoiceGroupManager
import com.norvino.voicegroup.bean.VResult
import com.norvino.voicegroup.service.VoiceGroupService
import com.yy.spf.groupchat.client.ClientChat
import kotlinx.coroutines.launch

/** The edit page of a group's profile: the group as the server has it, and the edits sent for review. */
class GroupEditViewModel : ViewModel() {
    val groupInfo = MutableLiveData<ClientChat.GroupInfo>()
    private var groupId = ""

    fun loadGroupInfo(groupId: String) {
        this.groupId = groupId
    }

    /** Reads the group again from the server ([force]: even when one is shown). */
    fun refresh(force: Boolean) {
        if (!force && groupInfo.value != null) return
        viewModelScope.launch {
            val req = ClientChat.GetGroupInfoReq.newBuilder().setBaseReq(VoiceGroupManager.buildBaseReqForGroup(groupId)).build()
            VoiceGroupService.request("getGroupInfo", req, ClientChat.GetGroupInfoResp.parser()).first?.let { groupInfo.value = it.groupInfo }
        }
    }

    suspend fun submitEdit(name: String, logoUrl: String, intro: String): VResult {
        val req = ClientChat.UpdateGroupInfoReq.newBuilder().setBaseReq(VoiceGroupManager.buildBaseReqForGroup(groupId))
            .setName(name).setLogoUrl(logoUrl).setIntro(intro).build()
        val (resp, error) = VoiceGroupService.request("updateGroupInfo", req, ClientChat.UpdateGroupInfoResp.parser())
        return if (resp?.baseResp?.code == 0) VResult.Success else VResult.Failure(resp?.baseResp?.message ?: error ?: "")
    }
}
