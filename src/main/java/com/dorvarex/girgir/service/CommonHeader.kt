package com.dorvarex.girgir.service

import app.config.UrlConfig
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.VersionInfoHelper
import env.EnvManager

/**
 * The headers every HTTP request carries: which app, its version, the platform and the server
 * environment it talks to.
 */
class CommonHeader : ICommonHeader {

    override fun getCommonHeader(): Map<String, String> = mapOf(
        "appName" to UrlConfig.APP_NAME,
        "versionCode" to VersionInfoHelper.getVersionCode(ActivityTracker.context),
        "os" to "android",
        "env" to EnvManager.env.name,
    )
}
