// Stand-in for the app's backend (not available): the girgirUser service — users' profiles, kept
// in the "users" table.
package server

import com.girgir.proto.nano.GirgirUser
import org.json.JSONArray
import org.json.JSONObject

object GirgirUserService : Server.Service("girgirUser") {
    private val lists = setOf("photoWall", "interests", "personalities")

    init {
        on("getUserInfos") { call ->
            val req = call.decode(GirgirUser.GetUserInfosReq())
            GirgirUser.GetUserInfosResp().apply {
                data = req.uids.toList().mapNotNull { Server.state.user(it) }.map(::userInfo).toTypedArray()
            }
        }
        // A login of a uid the server does not know yet is a registration: the user is created.
        on("loginSuccess") { call ->
            val uid = call.loggedIn()
            val req = call.decode(GirgirUser.LoginSuccessReq())
            val user = Server.state.user(uid)
                ?: JSONObject().put("uid", uid).also { Server.state.table("users").add(it) }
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

    fun userInfo(user: JSONObject) = GirgirUser.UserInfo().apply {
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
        age = user.optString("birthday").take(4).toIntOrNull()?.let { java.time.Year.now().value - it } ?: 0
        height = user.optInt("height")
        occupation = GirgirUser.Occupation().apply { occupationDesc = user.optString("occupation") }
        aboutMe = user.optString("aboutMe")
        userStatus = user.optInt("userStatus", 3)
        identificationStatus = user.optInt("identificationStatus")
        tag = GirgirUser.UserTag().apply { iconUrl = user.optString("tagIcon") }
    }
}
