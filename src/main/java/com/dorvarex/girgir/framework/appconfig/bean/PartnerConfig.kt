package com.dorvarex.girgir.framework.appconfig.bean

/** The app config PARTNER_CONFIG: the page where a user applies to be a partner. */
class PartnerConfig {
    var partnerApplyUrl: String? = null
}
