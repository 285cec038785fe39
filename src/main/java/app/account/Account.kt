/*
 * Holds one immutable account value and its JSON form. AccountBuilder starts from a copy of an
 * existing account or from empty defaults, takes changes through chained setters and makes the
 * value in build, the only place isLogin is decided. toJson writes every field under fixed keys
 * and fromJson reads the same keys back through a fresh builder, so a stored account returns with
 * isLogin worked out again from its uid.
 */
package app.account

import android.net.Uri
import org.json.JSONObject

/** A signed-in account as the login gives it; uid 0 is nobody. Built with [AccountBuilder]. */
class Account private constructor(
    val uid: Long,
    val userNo: Long,
    val ticket: String,
    val nickName: String,
    val headerUri: Uri?,
    val loginWay: Int,
    val thirdPartyType: Int,
    val isNewUser: Boolean,
    val isAutoLogin: Boolean,
    val isLogin: Boolean,
) {
    /**
     * Each field starts from [from] when one is given, otherwise from 0, empty text, null or
     * false, so AccountBuilder(account) with one setter changes only that field.
     */
    class AccountBuilder(from: Account? = null) {
        private var uid = from?.uid ?: 0L
        private var userNo = from?.userNo ?: 0L
        private var ticket = from?.ticket ?: ""
        private var nickName = from?.nickName ?: ""
        private var headerUri = from?.headerUri
        private var loginWay = from?.loginWay ?: 0
        private var thirdPartyType = from?.thirdPartyType ?: 0
        private var newUser = from?.isNewUser ?: false
        private var autoLogin = from?.isAutoLogin ?: false
        /**
         * Kept apart from isLogin because build ANDs it with a non-zero uid: uid 0 with loginState
         * true still builds a logged-out account.
         */
        private var loginState = from?.isLogin ?: false

        fun setUid(uid: Long) = apply { this.uid = uid }
        fun setUserNo(userNo: Long) = apply { this.userNo = userNo }
        fun setTicket(ticket: String) = apply { this.ticket = ticket }
        fun setNickName(nickName: String) = apply { this.nickName = nickName }
        fun setHeaderUri(uri: Uri?) = apply { headerUri = uri }
        fun setLoginWay(way: Int) = apply { loginWay = way }
        fun setThirdPartyType(type: Int) = apply { thirdPartyType = type }
        fun setNewUser(newUser: Boolean) = apply { this.newUser = newUser }
        fun setAutoLogin(autoLogin: Boolean) = apply { this.autoLogin = autoLogin }
        fun setLoginState(login: Boolean) = apply { loginState = login }

        /** An account with a uid is logged in unless setLoginState(false) says otherwise. */
        fun build() = Account(uid, userNo, ticket, nickName, headerUri, loginWay, thirdPartyType, newUser, autoLogin,
            uid != 0L && loginState)
    }

    /**
     * A null headerUri is written as an empty string, which fromJson turns back into null.
     */
    fun toJson(): String = JSONObject().put("uid", uid).put("userNo", userNo).put("ticket", ticket)
        .put("nickName", nickName).put("headerUri", headerUri?.toString() ?: "").put("loginWay", loginWay)
        .put("thirdPartyType", thirdPartyType).put("newUser", isNewUser).put("autoLogin", isAutoLogin)
        .put("login", isLogin).toString()

    override fun toString() = "Account(uid=$uid, userNo=$userNo, nickName=$nickName, loginWay=$loginWay, login=$isLogin)"

    companion object {
        fun fromJson(text: String?): Account {
            // A null text gives an empty, logged-out account; text that is not a JSON object makes
            // the JSONObject constructor throw.
            val json = text?.let { JSONObject(it) } ?: return AccountBuilder().build()
            // Missing keys read as 0, empty text or false through the opt getters.
            return AccountBuilder().setUid(json.optLong("uid")).setUserNo(json.optLong("userNo"))
                .setTicket(json.optString("ticket")).setNickName(json.optString("nickName"))
                .setHeaderUri(json.optString("headerUri").takeIf { it.isNotEmpty() }?.let(Uri::parse))
                .setLoginWay(json.optInt("loginWay")).setThirdPartyType(json.optInt("thirdPartyType"))
                .setNewUser(json.optBoolean("newUser")).setAutoLogin(json.optBoolean("autoLogin"))
                .setLoginState(json.optBoolean("login")).build()
        }
    }
}
