package com.dorvarex.girgir.schemalaunch

/**
 * 链接跳转服务
 */
interface IUriService {

    /** 打开 uri 指向的页面 */
    fun handleUri(uri: String)
}
