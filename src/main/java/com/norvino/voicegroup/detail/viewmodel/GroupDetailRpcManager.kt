/*
 * Wraps each detail-page call to the family service. It builds the request with the group's base
 * request, sends it through VoiceGroupService.request and keeps only the parsed answer. The answer
 * is null when the call failed or no transport was set.
 */
package com.norvino.voicegroup.detail.viewmodel

import com.duowan.voice.family.protocol.service.FamilySvcAggregation.*
import com.norvino.voicegroup.VoiceGroupManager
import com.norvino.voicegroup.service.VoiceGroupService
import com.yy.spf.groupchat.common.CommonEnums

/** The detail page's calls to the family service. */
object GroupDetailRpcManager {
    /**
     * Every request carries the base request built for its group.
     */
    private fun base(groupId: String) = VoiceGroupManager.buildBaseReqForGroup(groupId)

    /** Where the user's request to join [groupId] stands (NONE when unknown). */
    suspend fun fetchApplyJoinStatus(groupId: String): CommonEnums.ApplyJoinGroupAuditStatus {
        val req = GetApplyJoinStatusReq.newBuilder().setBaseReq(base(groupId)).build()
        // A null answer, whether from a failure or a missing transport, falls back to NONE.
        return VoiceGroupService.request("getApplyJoinStatus", req, GetApplyJoinStatusResp.parser()).first?.auditStatus
            ?: CommonEnums.ApplyJoinGroupAuditStatus.NONE
    }

    suspend fun familyInfo(groupId: String) =
        VoiceGroupService.request("getFamilyInfo", GetFamilyInfoReq.newBuilder().setBaseReq(base(groupId)).build(), GetFamilyInfoResp.parser()).first

    suspend fun myRole(groupId: String) =
        VoiceGroupService.request("getMyRole", GetMyRoleReq.newBuilder().setBaseReq(base(groupId)).build(), GetMyRoleResp.parser()).first

    suspend fun members(groupId: String) =
        VoiceGroupService.request("getGroupMembers", GetGroupMembersReq.newBuilder().setBaseReq(base(groupId)).build(), GetGroupMembersResp.parser()).first

    /**
     * Returns the whole pair rather than its first part, so the caller can show the failure's text
     * when there is no answer.
     */
    suspend fun applyJoin(groupId: String, inviterUid: Long) = VoiceGroupService.request("applyJoinGroup",
        ApplyJoinGroupReq.newBuilder().setBaseReq(base(groupId)).setInviterUid(inviterUid).build(), ApplyJoinGroupResp.parser())

    suspend fun convene(groupId: String) =
        VoiceGroupService.request("convene", ConveneReq.newBuilder().setBaseReq(base(groupId)).build(), ConveneResp.parser()).first
}
