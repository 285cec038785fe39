package com.duowan.voice.shortvideo

import tv.athena.http.api.IDns

/** The short-video service: the players resolve host names with the DNS the start hands it. */
class ShortVideoService : IShortVideo {

    override fun setDns(dns: IDns) {
        ShortVideoService.dns = dns
    }

    companion object {
        @Volatile
        var dns: IDns? = null
            private set
    }
}
