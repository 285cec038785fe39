// Stand-in for the app's backend (not available): the spfMission service — queryPartnerApply offers
// the partner application once to a user who is not a partner (the users row's "partner"), with
// the page "partnerApplyUrl" and the privileges of the "partnerPrivileges" table.
package server

import com.yy.spf.proto.nano.SpfMission

object SpfMissionService : Server.Service("spfMission") {
    init {
        on("queryPartnerApply") { call ->
            val user = Server.state.user(call.loggedIn()) ?: throw Server.Failure(404, "no such user")
            val show = !user.optBoolean("partner") && !user.optBoolean("partnerApplyShown")
            user.put("partnerApplyShown", true)
            SpfMission.QueryPartnerApplyResp().apply {
                needShow = show
                applyUrl = Server.state.table("partnerApply").firstOrNull()?.optString("url").orEmpty()
                privilege = Server.state.table("partnerPrivileges").map {
                    SpfMission.PartnerPrivilege().apply { icon = it.optString("icon"); name = it.optString("name") }
                }.toTypedArray()
            }
        }
    }
}
