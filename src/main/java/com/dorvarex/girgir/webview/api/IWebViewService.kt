package com.dorvarex.girgir.webview.api

import android.content.Context

/**
 * WebView 服务
 */
interface IWebViewService {

    /** 崩溃上报前收集 X5 内核的崩溃信息 */
    fun x5CrashInfo()

    /** 打开网页 */
    fun openWebView(context: Context?, url: String?)

    fun openWebPage(context: Context, url: String) = openWebView(context, url)
}
