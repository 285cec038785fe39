package com.norvino.voicegroup.detail.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.duowan.voice.family.protocol.service.FamilySvcAggregation
import entity.GroupMemberItem
import entity.toMemberItem
import kotlinx.coroutines.launch

/** A group's detail page: the group, the user's role in it, its members and the convene countdown, from the server. */
class GroupDetailViewModel : ViewModel() {
    var groupId = ""
        private set
    val members = mutableListOf<GroupMemberItem>()
    private val adminLevel = MutableLiveData<Int>()
    private val familyInfo = MutableLiveData<FamilySvcAggregation.GetFamilyInfoResp>()
    private val memberList = MutableLiveData<List<GroupMemberItem>>()
    private val conveneCountdown = MutableLiveData<Int>()
    private val loading = MutableLiveData(false)
    private var isAdmin = false

    fun setGroupId(groupId: String) {
        this.groupId = groupId
    }

    fun adminLevelLiveData() = adminLevel

    fun familyInfoLiveData() = familyInfo

    fun memberListLiveData() = memberList

    fun conveneCountdownLiveData() = conveneCountdown

    fun setAdmin(admin: Boolean) {
        isAdmin = admin
    }

    fun setLoading(loading: Boolean) = this.loading.setValue(loading)

    /** The user's role in the group. */
    fun loadData() = viewModelScope.launch {
        GroupDetailRpcManager.myRole(groupId)?.let { adminLevel.value = it.level }
    }

    fun requestFamilyInfo() = viewModelScope.launch {
        GroupDetailRpcManager.familyInfo(groupId)?.takeIf { it.baseResp.code == 0 }?.let { familyInfo.value = it }
    }

    fun loadMembers() = viewModelScope.launch {
        setLoading(true)
        GroupDetailRpcManager.members(groupId)?.let { resp ->
            members.clear()
            members.addAll(resp.membersList.mapNotNull { it.toMemberItem() })
            memberList.value = members
        }
        setLoading(false)
    }

    /** Calls the members together (admins); the countdown starts once the server took it. */
    fun convene() = viewModelScope.launch {
        GroupDetailRpcManager.convene(groupId)?.takeIf { it.baseResp.code == 0 }?.let { conveneCountdown.value = it.countdown }
    }

    /** Asks to join [groupId]: the answer and the text to show (the server's, or the failure's). */
    suspend fun requestJoinGroup(groupId: String, inviteId: Long): Pair<FamilySvcAggregation.ApplyJoinGroupResp?, String?> {
        val (resp, error) = GroupDetailRpcManager.applyJoin(groupId, inviteId)
        return resp to (resp?.baseResp?.message ?: error)
    }
}
