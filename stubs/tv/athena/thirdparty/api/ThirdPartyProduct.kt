// Stand-in for the tv.athena third-party login SDK (not available): the WeChat and QQ sign-in.
// Each product's app on the phone is signed in to the account [ThirdPartyLogin.accounts] names (none
// by default); a login hands back an authorisation code the login server maps to that account.
package tv.athena.thirdparty.api

import android.app.Activity
import server.AuthServer

enum class ThirdPartyProduct(val type: Int) { WECHAT(1), QQ(2) }

object ThirdPartyLogin {
    /** The account (open id) each product's app is signed in to. */
    val accounts = HashMap<ThirdPartyProduct, String>()

    /** Asks the product's app for a code: [onResult] gets it, or null when the app has no account. */
    fun login(activity: Activity, product: ThirdPartyProduct, onResult: (code: String?) -> Unit) {
        onResult(accounts[product]?.let { AuthServer.thirdPartyCode(product.type, it) })
    }
}
