// Stand-in for the login server (not available): checks each login against the stored users
// ("phone", "password", "smsCode", "wechat"/"qq" open ids, "banned", "cancelled" in the users
// table), gives the carrier's one-key tokens and the WeChat/QQ codes, and ends logins (kick-outs)
// when an account is cancelled, banned or its password reset.
package server

import org.json.JSONObject
import java.util.UUID

object AuthServer {
    const val WRONG_CODE = 400002
    const val NO_CODE = 400003
    const val BANNED = 400006
    const val NO_ACCOUNT = 400011
    const val WRONG_PASSWORD = 400012
    const val LOGIN_FAILED = 200001

    /** Kick reasons after KICK_LOGIN_ELSEWHERE (1). */
    const val KICK_ACCOUNT_CANCEL = 2L
    const val KICK_PROHIBITION = 3L
    const val KICK_RESET_PASSWORD = 4L

    /** Third-party types: 1 WeChat, 2 QQ, as the login SDK numbers them. */
    private val thirdParties = mapOf(1 to "wechat", 2 to "qq")

    class Login(val uid: Long, val userNo: Long, val ticket: String, val nickName: String, val avatarUrl: String)

    class Rejected(val code: Int, message: String, val errorCode: Int = 0, val url: String = "", val strategy: String? = null) :
        Exception(message)

    private val carrierTokens = HashMap<String, String>()
    private val thirdPartyCodes = HashMap<String, Pair<Int, String>>()

    @Synchronized
    fun smsLogin(phone: String, code: String): Login {
        val user = byPhone(phone)
        if (code.isEmpty()) throw Rejected(NO_CODE, "请输入验证码")
        if (code != user.optString("smsCode")) throw Rejected(WRONG_CODE, "验证码错误")
        return login(user)
    }

    @Synchronized
    fun passwordLogin(phone: String, password: String): Login {
        val user = byPhone(phone)
        if (password.isEmpty() || password != user.optString("password")) throw Rejected(WRONG_PASSWORD, "密码错误")
        return login(user)
    }

    @Synchronized
    fun oneKeyLogin(token: String): Login =
        login(byPhone(carrierTokens.remove(token) ?: throw Rejected(LOGIN_FAILED, "一键登录失败")))

    @Synchronized
    fun thirdPartyLogin(type: Int, code: String): Login {
        val (codeType, openId) = thirdPartyCodes.remove(code) ?: throw Rejected(LOGIN_FAILED, "授权失败")
        val field = thirdParties[type]
        val user = Server.state.table("users").firstOrNull { codeType == type && field != null && it.optString(field) == openId }
            ?: throw Rejected(LOGIN_FAILED, "该账号未绑定")
        return login(user)
    }

    /** The carrier's token for the SIM number [phone]. */
    @Synchronized
    fun carrierToken(phone: String): String = UUID.randomUUID().toString().also { carrierTokens[it] = phone }

    /** The authorisation code of the WeChat (1) or QQ (2) account [openId]. */
    @Synchronized
    fun thirdPartyCode(type: Int, openId: String): String = UUID.randomUUID().toString().also { thirdPartyCodes[it] = type to openId }

    /** A new password for [phone]: its logins end. */
    fun resetPassword(phone: String, password: String) = end(byPhone(phone).put("password", password), KICK_RESET_PASSWORD)

    fun cancelAccount(uid: Long) = end(Server.state.user(uid)?.put("cancelled", true), KICK_ACCOUNT_CANCEL)

    fun ban(uid: Long) = end(Server.state.user(uid)?.put("banned", true), KICK_PROHIBITION)

    private fun end(user: JSONObject?, reason: Long) {
        user?.let { Server.kick(it.optLong("uid"), reason) }
    }

    private fun byPhone(phone: String): JSONObject =
        Server.state.table("users").firstOrNull { phone.isNotEmpty() && it.optString("phone") == phone && !it.optBoolean("cancelled") }
            ?: throw Rejected(NO_ACCOUNT, "该账号不存在")

    private fun login(user: JSONObject): Login {
        if (user.optBoolean("banned")) throw Rejected(BANNED, "你的账号因违规已被封禁")
        val ticket = UUID.randomUUID().toString()
        user.put("ticket", ticket)
        return Login(user.optLong("uid"), user.optLong("uno"), ticket, user.optString("nickName"), user.optString("avatarUrl"))
    }
}
