// Stand-in for the app's relation service (not available): follow and block over the relations
// rows ({uid, targetUid, type "follow" or "block"}), and the list of whom a user follows; a target that is no user is refused (404).
package server

import com.girgir.proto.nano.GirgirRelation
import org.json.JSONObject

object GirgirRelationService : Server.Service("girgirRelation") {
    init {
        on("follow") { call ->
            val req = call.decode(GirgirRelation.FollowReq())
            set(call.loggedIn(), req.targetUid, "follow", req.follow)
            GirgirRelation.FollowResp()
        }
        on("block") { call ->
            val req = call.decode(GirgirRelation.BlockReq())
            set(call.loggedIn(), req.targetUid, "block", req.block)
            GirgirRelation.BlockResp()
        }
        on("queryFollowList") { call ->
            val uid = call.loggedIn()
            GirgirRelation.QueryFollowListResp().apply {
                uids = Server.state.table("relations").filter { it.optLong("uid") == uid && it.optString("type") == "follow" }.map { it.optLong("targetUid") }.toLongArray()
            }
        }
        on("queryRelation") { call ->
            val uid = call.loggedIn()
            val req = call.decode(GirgirRelation.QueryRelationReq())
            GirgirRelation.QueryRelationResp().apply {
                followed = has(uid, req.targetUid, "follow")
                blocked = has(uid, req.targetUid, "block")
            }
        }
    }

    private fun has(uid: Long, target: Long, type: String) = Server.state.table("relations").any {
        it.optLong("uid") == uid && it.optLong("targetUid") == target && it.optString("type") == type
    }

    private fun set(uid: Long, target: Long, type: String, on: Boolean) {
        if (Server.state.user(target) == null) throw Server.Failure(Server.NOT_FOUND, "no user $target")
        val relations = Server.state.table("relations")
        relations.removeAll { it.optLong("uid") == uid && it.optLong("targetUid") == target && it.optString("type") == type }
        if (on) relations.add(JSONObject().put("uid", uid).put("targetUid", target).put("type", type))
    }
}
