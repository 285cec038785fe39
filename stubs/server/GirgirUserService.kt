// Stand-in for the app's backend (not available): the girgirUser service — users' profiles, kept
// in the "users" table (a row's "invisible" true hides the user's online state); another's business
// card opens once the pair's intimacy reaches the "businessCard" row's unlockIntimacy; a user whose
// face check passed its review (GirgirFaceService) is certified (identificationStatus 1).
package server

import com.girgir.proto.nano.GirgirUser
import com.girgir.proto.nano.GirgirVip
import org.json.JSONArray
import org.json.JSONObject

object GirgirUserService : Server.Service("girgirUser") {
    const val REMARK_TOO_LONG = 20001
    private val lists = setOf("photoWall", "interests", "personalities")

    init {
        on("getUserInfos") { call ->
            val req = call.decode(GirgirUser.GetUserInfosReq())
            GirgirUser.GetUserInfosResp().apply {
                data = req.uids.toList().mapNotNull { Server.state.user(it) }.map { userInfo(it, call.uid) }.toTypedArray()
            }
        }
        // A login of a uid the server does not know yet is a registration: the user is created.
        on("loginSuccess") { call ->
            val uid = call.loggedIn()
            val req = call.decode(GirgirUser.LoginSuccessReq())
            val user = Server.state.user(uid)
                ?: JSONObject().put("uid", uid).put("registerTime", System.currentTimeMillis()).also { Server.state.table("users").add(it) }
            user.put("uno", req.uno)
            mapOf("nickName" to req.nickName, "avatarUrl" to req.avatarUrl, "birthday" to req.birthday,
                "country" to req.country, "province" to req.province, "city" to req.city,
                "location" to req.location).forEach { (key, value) -> if (value.isNotEmpty()) user.put(key, value) }
            if (req.gender != 0) user.put("gender", req.gender)
            GirgirUser.LoginSuccessResp().apply { this.user = userInfo(user) }
        }
        // The changed profile is also pushed to the user's connections as updateUserInfoUnicast.
        on("updateUserInfoByProps") { call ->
            val uid = call.loggedIn()
            val req = call.decode(GirgirUser.UpdateUserInfoByPropsReq())
            val user = Server.state.user(uid) ?: throw Server.Failure(Server.NOT_FOUND, "no user $uid")
            req.props.forEach { (key, value) -> user.put(key, if (key in lists) JSONArray() else value) }
            mapOf("photoWall" to req.photoWall, "interests" to req.interests, "personalities" to req.personalities)
                .forEach { (key, value) -> if (value.isNotEmpty()) user.put(key, JSONArray(value)) }
            if (req.voiceCard.isNotEmpty()) user.put("voiceCard", req.voiceCard)
            val info = userInfo(user)
            Server.unicast(uid, name, "updateUserInfoUnicast", info)
            GirgirUser.UpdateUserInfoByPropsResp().apply { this.user = info }
        }
        registerMore()
        on("getRecommendUsers") { call ->
            val me = Server.state.user(call.loggedIn())
            val req = call.decode(GirgirUser.GetRecommendUsersReq())
            val gender = req.params["gender"]?.toIntOrNull() ?: 0
            val place = when (req.params["filterType"]) { "1" -> "city"; "2" -> "province"; else -> null }
            GirgirUser.GetRecommendUsersResp().apply {
                users = Server.state.table("users").filter { it.optLong("uid") != me?.optLong("uid") }
                    .filter { gender == 0 || it.optInt("gender") == gender }
                    .filter { place == null || it.optString(place).let { v -> v.isNotEmpty() && v == me?.optString(place) } }
                    .drop(20 * (req.page - 1).coerceAtLeast(0)).take(20)
                    .map { GirgirUser.RecommendUserInfo().apply { userInfo = userInfo(it) } }.toTypedArray()
            }
        }
    }

    private fun user(call: Server.Call): JSONObject {
        val uid = call.loggedIn()
        return Server.state.user(uid) ?: throw Server.Failure(Server.NOT_FOUND, "no user $uid")
    }

    /** The name [uid] gave [targetUid], or "". */
    private fun remark(uid: Long, targetUid: Long) = Server.state.table("remarks")
        .firstOrNull { it.optLong("uid") == uid && it.optLong("targetUid") == targetUid }?.optString("remarkName") ?: ""

    private fun youthMode(user: JSONObject) = GirgirUser.YouthMode().apply {
        status = user.optJSONObject("youthMode")?.optInt("status") ?: 0
        password = user.optJSONObject("youthMode")?.optString("password") ?: ""
    }

    private fun switch(user: JSONObject, bizType: Int) = GirgirUser.UserSwitch().apply {
        this.bizType = bizType
        open = user.optJSONObject("switches")?.optBoolean(bizType.toString(), true) ?: true
    }

    private fun registerMore() {
        on("getUserSwitches") { call ->
            val user = user(call)
            GirgirUser.GetUserSwitchesResp().apply { switches = (1..4).map { switch(user, it) }.toTypedArray() }
        }
        on("setUserSwitch") { call ->
            val user = user(call)
            val req = call.decode(GirgirUser.SetUserSwitchReq()).userSwitch ?: GirgirUser.UserSwitch()
            if (req.bizType !in 1..4) throw Server.Failure(Server.NOT_FOUND, "no switch ${req.bizType}")
            val switches = user.optJSONObject("switches") ?: JSONObject().also { user.put("switches", it) }
            switches.put(req.bizType.toString(), req.open)
            GirgirUser.SetUserSwitchResp().apply { userSwitch = switch(user, req.bizType) }
        }
        // Bound accounts: the phone (platform 0), WeChat (1) and QQ (2) of the caller's row.
        on("getUserBindInfos") { call ->
            val user = user(call)
            GirgirUser.GetUserBindInfosResp().apply {
                data = listOf("phone", "wechat", "qq").mapIndexed { platform, key ->
                    GirgirUser.UserBindInfo().also {
                        it.platform = platform
                        it.account = user.optString(key)
                        it.status = if (it.account.isEmpty()) 0 else 1
                    }
                }.toTypedArray()
            }
        }
        on("getSaAuthInfo") { call ->
            val req = call.decode(GirgirUser.GetSaAuthInfoReq())
            GirgirUser.GetSaAuthInfoResp().apply { authStatus = Server.state.user(req.uid)?.optInt("saAuth") ?: 0 }
        }
        // A remark longer than 12 characters is refused; an empty one removes the remark.
        on("modifyUserRemarkName") { call ->
            val uid = call.loggedIn()
            val req = call.decode(GirgirUser.ModifyUserRemarkNameReq())
            if (Server.state.user(req.targetUid) == null) throw Server.Failure(Server.NOT_FOUND, "no user ${req.targetUid}")
            if (req.remarkName.length > 12) throw Server.Failure(REMARK_TOO_LONG, "备注名不能超过12个字")
            val remarks = Server.state.table("remarks")
            remarks.removeAll { it.optLong("uid") == uid && it.optLong("targetUid") == req.targetUid }
            if (req.remarkName.isNotEmpty()) {
                remarks.add(JSONObject().put("uid", uid).put("targetUid", req.targetUid).put("remarkName", req.remarkName))
            }
            GirgirUser.ModifyUserRemarkNameResp().apply { remarkName = req.remarkName }
        }
        on("saveYouthMode") { call ->
            val mode = call.decode(GirgirUser.SaveYouthModeReq()).youthMode ?: GirgirUser.YouthMode()
            user(call).put("youthMode", JSONObject().put("status", mode.status).put("password", mode.password))
            GirgirUser.SaveYouthModeResp()
        }
        on("getBaseInfos") { call ->
            val user = user(call)
            GirgirUser.GetBaseInfosResp().apply {
                youthMode = youthMode(user)
                indexShowStatus = user.optInt("indexShowStatus")
            }
        }
        on("saveIndexShow") { call ->
            user(call).put("indexShowStatus", call.decode(GirgirUser.SaveIndexShowReq()).indexShowStatus)
            GirgirUser.SaveIndexShowResp()
        }
        on("isSetPassword") { call -> GirgirUser.IsSetPasswordResp().apply { isSet = user(call).optString("password").isNotEmpty() } }
        on("saveVisitor") { call ->
            val req = call.decode(GirgirUser.SaveVisitorReq())
            Server.state.table("visitors").add(JSONObject().put("uid", req.toUid).put("visitorUid", call.loggedIn())
                .put("time", System.currentTimeMillis()))
            GirgirUser.SaveVisitorResp()
        }
        on("getRecentVisitorsTips") { call ->
            val uid = call.loggedIn()
            val all = call.decode(GirgirUser.GetRecentVisitorsTipsReq()).all
            val unseen = Server.state.table("visitors").filter { it.optLong("uid") == uid && (all || !it.optBoolean("seen")) }
                .sortedByDescending { it.optLong("time") }.mapNotNull { Server.state.user(it.optLong("visitorUid")) }.distinct()
            GirgirUser.GetRecentVisitorsTipsResp().apply { size = unseen.size; userInfos = unseen.map { userInfo(it, uid) }.toTypedArray() }
        }
        on("clearRecentVisitorsTips") { call ->
            val uid = call.loggedIn()
            Server.state.table("visitors").filter { it.optLong("uid") == uid }.forEach { it.put("seen", true) }
            GirgirUser.ClearRecentVisitorsTipsResp()
        }
        on("uploadUserWeChat") { call ->
            val req = call.decode(GirgirUser.UploadUserWeChatReq())
            user(call).put("businessWeChat", req.weChat).put("businessRemark", req.remark)
            GirgirUser.UploadUserWeChatResp()
        }
        on("delUserWeChat") { call ->
            user(call).apply { remove("businessWeChat"); remove("businessRemark") }
            GirgirUser.DelUserWeChatResp()
        }
        on("getMyBusinessCard") { call ->
            val user = user(call)
            GirgirUser.GetMyBusinessCardResp().apply {
                weChat = user.optString("businessWeChat")
                remark = user.optString("businessRemark")
            }
        }
        on("getTargetBusinessCard") { call ->
            val target = Server.state.user(call.decode(GirgirUser.GetTargetBusinessCardReq()).targetUid)
                ?: throw Server.Failure(Server.NOT_FOUND, "no such user")
            val card = Server.state.table("businessCard").firstOrNull()
            GirgirUser.GetTargetBusinessCardResp().apply {
                totalIntimacy = card?.optLong("unlockIntimacy") ?: 0
                explanation = card?.optString("explanation").orEmpty()
                unlock = (intimacy(call.loggedIn(), target.optLong("uid"))?.optLong("intimacy") ?: 0) >= totalIntimacy
                if (unlock) {
                    wechat = target.optString("businessWeChat")
                    remark = target.optString("businessRemark")
                    emotion = target.optString("emotion")
                }
            }
        }
        on("queryInvisibleStatus") { call ->
            GirgirUser.QueryInvisibleStatusResp().apply {
                invisibleUids = call.decode(GirgirUser.QueryInvisibleStatusReq()).uids.filter { Server.state.user(it)?.optBoolean("invisible") == true }.toLongArray()
            }
        }
        on("channelReport") { call -> user(call).put("channelReported", true); GirgirUser.ChannelReportResp() }
        on("userHeartbeat") { call ->
            val req = call.decode(GirgirUser.UserHeartbeatReq())
            user(call).put("online", !req.inactive && !req.isBackground).put("heartbeatSid", req.sid)
            GirgirUser.UserHeartbeatResp()
        }
    }

    fun userInfo(user: JSONObject, viewer: Long = 0L) = GirgirUser.UserInfo().apply {
        uid = user.optLong("uid")
        uno = user.optLong("uno")
        nickName = user.optString("nickName")
        avatarUrl = user.optString("avatarUrl")
        gender = user.optInt("gender")
        birthday = user.optString("birthday")
        country = user.optString("country")
        userType = user.optInt("userType")
        photoWall = State.strings(user.optJSONArray("photoWall"))
        interests = State.strings(user.optJSONArray("interests"))
        personalities = State.strings(user.optJSONArray("personalities"))
        voiceCard = user.optString("voiceCard")
        remarkName = remark(viewer, uid)
        age = user.optString("birthday").take(4).toIntOrNull()?.let { java.time.Year.now().value - it } ?: 0
        height = user.optInt("height")
        occupation = user.optString("occupation").takeIf { it.isNotEmpty() }?.let { GirgirUser.Occupation().apply { occupationDesc = it } }
        aboutMe = user.optString("aboutMe")
        // A user who is live: status 2 and the sid of the room they host.
        val live = Server.state.table("rooms").firstOrNull { it.optJSONObject("live")?.optLong("uid") == uid }
        userStatus = if (live != null) 2 else user.optInt("userStatus", 3)
        identificationStatus = if (GirgirFaceService.passed(uid)) 1 else user.optInt("identificationStatus")
        tag = GirgirUser.UserTag().apply { iconUrl = user.optString("tagIcon") }
        forbidStatus = user.optInt("forbidStatus")
        sid = live?.optLong("sid") ?: user.optLong("sid")
        registerTime = user.optLong("registerTime")
        // A VIP (a row's vipLevel): the membership ends vipDaysLeft days after the server first answers it.
        if (user.has("vipLevel")) vipLevelInfo = GirgirVip.VipLevelInfo().apply {
            vipLevel = user.optInt("vipLevel")
            if (!user.has("vipExpire")) user.put("vipExpire", System.currentTimeMillis() + user.optLong("vipDaysLeft") * 86_400_000L)
            expireTimestamp = user.optLong("vipExpire")
        }
    }
}
