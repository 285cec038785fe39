package com.dorvarex.girgir.url

import app.config.UrlConfig
import com.dorvarex.girgir.url.api.IUrlProviderService

/** The app's web pages, on the web host of the current env (UrlConfig). */
class UrlProviderService : IUrlProviderService {

    override fun getUserTermsUrl(): String = String.format(USER_TERMS_URL, UrlConfig.getWebHost())

    companion object {
        /** 用户协议 */
        const val USER_TERMS_URL = "https://%s/voiceweb-app-pages/userAgreement"
    }
}
