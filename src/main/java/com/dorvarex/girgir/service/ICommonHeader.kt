package com.dorvarex.girgir.service

/**
 * 每个 HTTP 请求都带的公共头
 */
interface ICommonHeader {

    fun getCommonHeader(): Map<String, String>
}
