package com.duowan.voice.shortvideo

import tv.athena.http.api.IDns

/**
 * 短视频服务
 */
interface IShortVideo {

    /** 短视频的网络请求用这个 dns */
    fun setDns(dns: IDns)
}
