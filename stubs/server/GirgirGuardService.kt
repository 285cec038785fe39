// Stand-in for the app's backend (not available): the girgirGuard service — the guard gifts
// ("guardGifts": id, num, days, levelName, levelDesc) and who guards whom ("guards": uid guards
// targetUid until endTime), guard invites ("guardInvites"). Sending a guard gift (TurnoverService) makes its sender the receiver's guard.
package server

import com.girgir.proto.relation.nano.Guard
import org.json.JSONObject

object GirgirGuardService : Server.Service("girgirGuard") {
    private fun gifts() = Server.state.table("guardGifts").map {
        Guard.GuardGiftInfo().apply {
            id = it.optLong("id"); num = it.optInt("num"); days = it.optInt("days")
            levelName = it.optString("levelName"); levelDesc = it.optString("levelDesc")
        }
    }.toTypedArray()

    /** The guards whose endTime has not passed. */
    fun guards() = Server.state.table("guards").filter { it.optLong("endTime") > System.currentTimeMillis() }

    /** [count] of gift [propId] from [uid] to [toUid]: a guard gift makes [uid] the guard of [toUid] for its days. */
    fun onGift(uid: Long, toUid: Long, propId: Int, count: Int) {
        val gift = Server.state.table("guardGifts").firstOrNull { it.optInt("id") == propId && count >= it.optInt("num") } ?: return
        Server.state.table("guards").removeAll { it.optLong("targetUid") == toUid }
        Server.state.table("guards").add(JSONObject().put("uid", uid).put("targetUid", toUid)
            .put("endTime", System.currentTimeMillis() + gift.optInt("days") * 86_400_000L))
    }

    init {
        on("queryGuardPanel") { call ->
            call.loggedIn()
            Guard.QueryGuardPanelResp().apply { guardGiftInfo = gifts() }
        }
        // Type 1: whoever guards target_uid (a profile's guard); otherwise a guard between the caller and target_uid.
        on("queryGuardRelation") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Guard.QueryGuardRelationReq())
            val row = guards().firstOrNull {
                if (req.type == 1) it.optLong("targetUid") == req.targetUid
                else setOf(it.optLong("uid"), it.optLong("targetUid")) == setOf(uid, req.targetUid)
            }
            Guard.QueryGuardRelationResp().apply {
                guardUid = row?.optLong("uid") ?: 0
                status = if (row == null) 0 else 1
                endTime = row?.optLong("endTime") ?: 0
                inviteList = gifts()
            }
        }
        on("queryTargetGuardMeInfo") { call ->
            val uid = call.loggedIn()
            val target = call.decode(Guard.QueryTargetGuardMeInfoReq()).targetUid
            val row = guards().firstOrNull { it.optLong("uid") == target && it.optLong("targetUid") == uid }
            Guard.QueryTargetGuardMeInfoResp().apply { isGuard = row != null; endTime = row?.optLong("endTime") ?: 0 }
        }
        on("inviteGuard") { call ->
            val uid = call.loggedIn()
            Server.state.table("guardInvites").add(JSONObject().put("uid", uid).put("targetUid", call.decode(Guard.InviteGuardReq()).targetUid))
            Guard.InviteGuardResp()
        }
    }
}
