package com.dorvarex.girgir.framework.auth.proxy

/** The login server's strategy data of a failure: [setting] holds a LoginFailExtraData as JSON. */
class LoginFailExtra {
    var setting: String = ""
    var loginFailExtraData: LoginFailExtraData? = null
}

/** The button a failure's snackbar offers. */
class LoginFailExtraData {
    var btnText: String = ""
    var btnUrl: String = ""
}
