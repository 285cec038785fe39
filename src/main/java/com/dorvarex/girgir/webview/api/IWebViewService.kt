package com.dorvarex.girgir.webview.api

/**
 * WebView 服务
 */
interface IWebViewService {

    /** 崩溃上报前收集 X5 内核的崩溃信息 */
    fun x5CrashInfo()
}
