package com.dorvarex.girgir.commonresource.bean.domain

import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import okhttp3.HttpUrl

/**
 * Request host rewrites: the table (old host → new host) is app config DOMAIN_REPLACE_CONFIG, read
 * by [init].
 */
object DomainManager {
    @Volatile
    var domains: Map<String, String> = emptyMap()
        private set

    @JvmStatic
    fun init() {
        val table = AppConfigV2.getJsonObject(AppConfigKey.DOMAIN_REPLACE_CONFIG)
        domains = table?.keys()?.asSequence()?.associateWith { table.optString(it) }?.filterValues { it.isNotEmpty() }.orEmpty()
    }

    /** (true, the URL on the new host) when [url]'s host has a rewrite, else (false, [url]). */
    @JvmStatic
    fun replace(url: String): Pair<Boolean, String?> {
        val parsed = HttpUrl.parse(url) ?: return false to url
        val host = domains[parsed.host()] ?: return false to url
        return true to parsed.newBuilder().host(host).build().toString()
    }
}

fun String.replaceDomain(): Pair<Boolean, String?> = DomainManager.replace(this)
