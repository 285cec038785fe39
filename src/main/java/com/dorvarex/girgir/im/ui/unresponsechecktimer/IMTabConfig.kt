package com.dorvarex.girgir.im.ui.unresponsechecktimer

/** The chat tab's config (IM_TAB_CONFIG): minutes between masked-user checks. */
class IMTabConfig {
    var maskedUserInfoInterval: Int? = null
}
