// Stand-in for the app's backend (not available): the spfMission service — queryPartnerApply offers
// the partner application once to a user who is not a partner (the users row's "partner"), with
// the page of the "partnerApply" row and the privileges of the "partnerPrivileges" table; with no
// privileges there is nothing to show, and it is not offered.
package server

import com.yy.spf.proto.nano.SpfMission

object SpfMissionService : Server.Service("spfMission") {
    init {
        on("queryPartnerApply") { call ->
            val user = Server.state.user(call.loggedIn()) ?: throw Server.Failure(Server.NOT_FOUND, "no such user")
            val privileges = Server.state.table("partnerPrivileges").map {
                SpfMission.PartnerPrivilege().apply { icon = it.optString("icon"); name = it.optString("name") }
            }
            val show = privileges.isNotEmpty() && !user.optBoolean("partner") && !user.optBoolean("partnerApplyShown")
            if (show) user.put("partnerApplyShown", true)
            SpfMission.QueryPartnerApplyResp().apply {
                needShow = show
                applyUrl = Server.state.table("partnerApply").firstOrNull()?.optString("url").orEmpty()
                privilege = privileges.toTypedArray()
            }
        }
    }
}
