// Stand-in for the app's backend (not available): the familySvc service of the voice groups over
// the "groups" table. A row holds groupId, name, intro, logoUrl, the edits under review
// (pendingName, pendingIntro, pendingLogoUrl), applySetting (0 auto pass, 1 admin review,
// 2 conditions), thresholds [{thresholdType, name, options, value}], members [{uid, role, inviterUid}]
// (role 3 owner, 2 admin, 1 member; a member's join status is 3, joined, and a repeat join changes
// nothing; getGroupInfo without a group id answers the caller's own group), applies [{uid, status}] (1 waiting for review), the family's
// rank, score, title, skin and medalUrl. Under conditions a user passes whose users row's levels
// {thresholdType: level} reach each set value. A refusal is an answer whose baseResp carries its code
// (403 not an admin, 404 no such group).
package server

import com.duowan.voice.family.protocol.service.nano.FamilySvcAggregation
import com.duowan.voice.family.protocol.service.nano.FamilySvcCommon
import com.duowan.voice.family.protocol.service.nano.FamilySvcPrivilegeThreshold
import com.google.protobuf.nano.MessageNano
import com.yy.spf.groupchat.client.nano.ClientChat
import org.json.JSONArray
import org.json.JSONObject

object FamilyService : Server.Service("familySvc") {
    private const val NO_RIGHT = 403
    private const val NOT_FOUND = 404
    private const val PENDING_AUDIT = 1
    private const val AUTO_PASSED = 2
    private const val PASSED = 3
    private const val CONVENE_SECONDS = 60

    private class Refused(val code: Int, message: String) : Exception(message)

    private fun group(baseReq: FamilySvcCommon.BaseReq?) =
        Server.state.table("groups").firstOrNull { it.optString("groupId") == baseReq?.groupId } ?: throw Refused(NOT_FOUND, "没有这个群")

    private fun rows(group: JSONObject, name: String) =
        group.optJSONArray(name).let { a -> (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) } }

    private fun role(group: JSONObject, uid: Long) = rows(group, "members").firstOrNull { it.optLong("uid") == uid }?.optInt("role") ?: 0

    /** Whether [uid]'s levels reach each condition set on [group]. */
    private fun meets(group: JSONObject, uid: Long): Boolean {
        val levels = Server.state.user(uid)?.optJSONObject("levels")
        return rows(group, "thresholds").all { it.optLong("value") == 0L || (levels?.optLong(it.optString("thresholdType")) ?: 0) >= it.optLong("value") }
    }

    private fun admin(baseReq: FamilySvcCommon.BaseReq?, uid: Long) =
        group(baseReq).also { if (role(it, uid) < 2) throw Refused(NO_RIGHT, "没有权限") }

    /** Answers [resp] with its baseResp: code 0, or the code and reason of a refusal. */
    private fun <T : MessageNano> answer(resp: T, setBase: (T, FamilySvcCommon.BaseResp) -> Unit, fill: (T) -> Unit): T {
        val base = FamilySvcCommon.BaseResp()
        try {
            fill(resp)
        } catch (e: Refused) {
            base.code = e.code
            base.message = e.message ?: ""
        }
        return resp.also { setBase(it, base) }
    }

    private fun threshold(json: JSONObject) = FamilySvcPrivilegeThreshold.ThresholdSetting().apply {
        thresholdType = json.optInt("thresholdType")
        name = json.optString("name")
        options = json.optJSONArray("options").let { a -> LongArray(a?.length() ?: 0) { a!!.getLong(it) } }
        value = json.optLong("value")
    }

    fun groupInfo(json: JSONObject) = ClientChat.GroupInfo().apply {
        groupId = json.optString("groupId")
        name = json.optString("name")
        intro = json.optString("intro")
        logoUrl = json.optString("logoUrl")
        pendingName = json.optString("pendingName")
        pendingIntro = json.optString("pendingIntro")
        pendingLogoUrl = json.optString("pendingLogoUrl")
    }

    init {
        on("getFamilyInfo") { call ->
            val req = call.decode(FamilySvcAggregation.GetFamilyInfoReq())
            answer(FamilySvcAggregation.GetFamilyInfoResp(), { r, b -> r.baseResp = b }) { resp ->
                val group = group(req.baseReq)
                resp.familyInfo = FamilySvcAggregation.FamilyInfo().apply {
                    groupInfo = groupInfo(group)
                    familyBizInfo = FamilySvcAggregation.FamilyBizInfo().apply {
                        skin = group.optString("skin"); medalUrl = group.optString("medalUrl")
                        rank = group.optInt("rank"); score = group.optLong("score"); title = group.optString("title")
                    }
                    groupUserStatistic = FamilySvcAggregation.GroupUserStatistic().apply { userCount = rows(group, "members").size }
                }
            }
        }
        on("getMyRole") { call ->
            val req = call.decode(FamilySvcAggregation.GetMyRoleReq())
            answer(FamilySvcAggregation.GetMyRoleResp(), { r, b -> r.baseResp = b }) { it.level = role(group(req.baseReq), call.loggedIn()) }
        }
        on("getGroupMembers") { call ->
            val req = call.decode(FamilySvcAggregation.GetGroupMembersReq())
            answer(FamilySvcAggregation.GetGroupMembersResp(), { r, b -> r.baseResp = b }) { resp ->
                resp.members = rows(group(req.baseReq), "members").sortedByDescending { it.optInt("role") }.map { m ->
                    val user = Server.state.user(m.optLong("uid"))
                    FamilySvcAggregation.GroupMember().apply {
                        uid = m.optLong("uid"); role = m.optInt("role")
                        nickName = user?.optString("nickName") ?: ""; avatarUrl = user?.optString("avatarUrl") ?: ""
                    }
                }.toTypedArray()
            }
        }
        on("getApplyJoinStatus") { call ->
            val req = call.decode(FamilySvcAggregation.GetApplyJoinStatusReq())
            answer(FamilySvcAggregation.GetApplyJoinStatusResp(), { r, b -> r.baseResp = b }) {
                val group = group(req.baseReq)
                it.auditStatus = if (role(group, call.loggedIn()) > 0) PASSED
                    else rows(group, "applies").firstOrNull { a -> a.optLong("uid") == call.loggedIn() }?.optInt("status") ?: 0
            }
        }
        // Auto pass (or conditions met) joins at once; admin review keeps the request waiting.
        on("applyJoinGroup") { call ->
            val req = call.decode(FamilySvcAggregation.ApplyJoinGroupReq())
            val uid = call.loggedIn()
            val resp = FamilySvcAggregation.ApplyJoinGroupResp()
            answer(resp, { r, b -> r.baseResp = b }) {
                val group = group(req.baseReq)
                val mode = group.optInt("applySetting")
                val member = role(group, uid) > 0
                if (!member && mode == 2 && !meets(group, uid)) throw Refused(NO_RIGHT, "未满足加群条件")
                val status = if (mode == 1 && !member) PENDING_AUDIT else AUTO_PASSED
                when {
                    member -> Unit // a member's repeat join changes nothing
                    status == AUTO_PASSED -> group.getJSONArray("members").put(JSONObject().put("uid", uid).put("role", 1).put("inviterUid", req.inviterUid))
                    else -> group.put("applies", (group.optJSONArray("applies") ?: JSONArray()).put(JSONObject().put("uid", uid).put("status", status).put("inviterUid", req.inviterUid)))
                }
                it.applyJoinGroupInfo = FamilySvcAggregation.ApplyJoinGroupInfo().apply { groupId = group.optString("groupId"); auditStatus = status }
            }.also { it.baseResp.message = it.baseResp.message.ifEmpty { if (it.applyJoinGroupInfo?.auditStatus == AUTO_PASSED) "加入成功" else "申请已提交，等待管理员审核" } }
        }
        on("convene") { call ->
            val req = call.decode(FamilySvcAggregation.ConveneReq())
            answer(FamilySvcAggregation.ConveneResp(), { r, b -> r.baseResp = b }) {
                admin(req.baseReq, call.loggedIn())
                it.countdown = CONVENE_SECONDS
            }
        }
        on("getApplySetting") { call ->
            val req = call.decode(FamilySvcPrivilegeThreshold.GetApplySettingReq())
            answer(FamilySvcPrivilegeThreshold.GetApplySettingResp(), { r, b -> r.baseResp = b }) {
                it.applySetting = group(req.baseReq).optInt("applySetting")
            }
        }
        on("setApplySetting") { call ->
            val req = call.decode(FamilySvcPrivilegeThreshold.SetApplySettingReq())
            answer(FamilySvcPrivilegeThreshold.SetApplySettingResp(), { r, b -> r.baseResp = b }) {
                admin(req.baseReq, call.loggedIn()).put("applySetting", req.applySetting)
            }
        }
        on("getThresholdSettings") { call ->
            val req = call.decode(FamilySvcPrivilegeThreshold.GetThresholdSettingsReq())
            answer(FamilySvcPrivilegeThreshold.GetThresholdSettingsResp(), { r, b -> r.baseResp = b }) { resp ->
                val rows = group(req.baseReq).optJSONArray("thresholds") ?: JSONArray()
                resp.settings = Array(rows.length()) { threshold(rows.getJSONObject(it)) }
            }
        }
        on("saveThresholdSettings") { call ->
            val req = call.decode(FamilySvcPrivilegeThreshold.SaveThresholdSettingsReq())
            answer(FamilySvcPrivilegeThreshold.SaveThresholdSettingsResp(), { r, b -> r.baseResp = b }) {
                val rows = admin(req.baseReq, call.loggedIn()).optJSONArray("thresholds") ?: JSONArray()
                req.settings.forEach { s ->
                    (0 until rows.length()).map { rows.getJSONObject(it) }
                        .firstOrNull { it.optInt("thresholdType") == s.thresholdType }?.put("value", s.value)
                }
            }
        }
        // With no group id: the caller's own group (the one where its role is highest).
        on("getGroupInfo") { call ->
            val req = call.decode(ClientChat.GetGroupInfoReq())
            answer(ClientChat.GetGroupInfoResp(), { r, b -> r.baseResp = b }) {
                it.groupInfo = groupInfo(if (req.baseReq?.groupId.isNullOrEmpty()) Server.state.table("groups").filter { g -> role(g, call.loggedIn()) > 0 }
                    .maxByOrNull { g -> role(g, call.loggedIn()) } ?: throw Refused(NOT_FOUND, "没有群") else group(req.baseReq))
            }
        }
        // An edit goes to review: each field sent is kept as pending until an admin of the app approves it.
        on("updateGroupInfo") { call ->
            val req = call.decode(ClientChat.UpdateGroupInfoReq())
            answer(ClientChat.UpdateGroupInfoResp(), { r, b -> r.baseResp = b }) {
                val group = admin(req.baseReq, call.loggedIn())
                if (req.name.isNotEmpty()) group.put("pendingName", req.name)
                if (req.intro.isNotEmpty()) group.put("pendingIntro", req.intro)
                if (req.logoUrl.isNotEmpty()) group.put("pendingLogoUrl", req.logoUrl)
            }
        }
    }
}
