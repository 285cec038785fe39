// Stand-in for the carrier one-key login SDK (not available): the SIM's number is [simPhone] (none
// by default, so one-key login is unsupported); pre-login gives its masked form, and the auth page
// stand-in agrees at once and hands back the carrier's token, which the login server maps to the
// number.
package cc.quicklogin.sdk.open

import android.app.Activity
import server.AuthServer

object QuickLogin {
    @JvmStatic
    var simPhone = ""

    /** [onResult] gets the masked number, or null without a SIM number. */
    fun preLogin(onResult: (maskedPhone: String?) -> Unit) =
        onResult(simPhone.takeIf { it.length >= 7 }?.let { it.take(3) + "****" + it.takeLast(4) })

    /** Opens the auth page; [onResult] gets the login's token in LoginInfo.accessCode. */
    fun loginAuth(activity: Activity, onResult: (LoginInfo) -> Unit) {
        val info = LoginInfo()
        if (simPhone.isEmpty()) {
            info.setResultCode(-1)
        } else {
            info.setResultCode(ResultCode.SUCCESS)
            info.setAccessCode(AuthServer.carrierToken(simPhone))
        }
        onResult(info)
    }
}
