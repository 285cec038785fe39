package com.dorvarex.girgir.profile.api

/** 关注服务 */
interface IFollowService {
    /** 清除本地关注缓存 */
    fun clearCache()
}
