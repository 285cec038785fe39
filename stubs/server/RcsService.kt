// Stand-in for the app's backend (not available): the girgirRcs service (reports and bans). A
// report is kept in the "reports" table; a ban is a row of "punishments" (uid, type, title,
// content, endTime; endTime 0 has no end; type 0 bans from all rooms); a text fails the check
// when it holds a word of the "sensitiveWords" table. A post's report names no user, only its
// resourceId.
package server

import com.girgir.proto.nano.GirgirRcs
import org.json.JSONObject

object RcsService : Server.Service("girgirRcs") {

    fun ban(uid: Long, type: Int) = Server.state.table("punishments").firstOrNull {
        it.optLong("uid") == uid && it.optInt("type") == type &&
            (it.optLong("endTime") == 0L || it.optLong("endTime") > System.currentTimeMillis())
    }

    init {
        on("userReport") { call ->
            val req = call.decode(GirgirRcs.UserReportReq())
            val uid = call.loggedIn()
            GirgirRcs.UserReportResp().apply {
                if (req.reportUid != 0L && Server.state.user(req.reportUid) == null) {
                    code = Server.NOT_FOUND; message = "no such user"
                } else {
                    Server.state.table("reports").add(JSONObject().put("uid", uid).put("reportUid", req.reportUid).put("type", req.type)
                        .put("sid", req.sid).put("timestamp", req.timestamp).put("resourceId", req.resourceId))
                }
            }
        }
        on("queryBannedStatus") { call ->
            val row = ban(call.loggedIn(), call.decode(GirgirRcs.QueryBannedStatusReq()).type)
            GirgirRcs.QueryBannedStatusResp().apply {
                banned = row != null
                title = row?.optString("title") ?: ""
                content = row?.optString("content") ?: ""
                punishContent = content
                endTime = row?.optLong("endTime") ?: 0L
            }
        }
        on("queryUserBannedStatusJoinAllRoomType") { call ->
            val req = call.decode(GirgirRcs.QueryUserBannedStatusJoinAllRoomTypeReq())
            GirgirRcs.QueryUserBannedStatusJoinAllRoomTypeResp().apply { banned = ban(req.uid, 0) != null }
        }
        on("checkSensitive") { call ->
            val content = call.decode(GirgirRcs.CheckSensitiveReq()).content
            GirgirRcs.CheckSensitiveResp().apply {
                passed = Server.state.table("sensitiveWords").none { content.contains(it.optString("word")) }
            }
        }
    }
}
