package com.dorvarex.girgir.schemalaunch

/**
 * 链接跳转服务
 */
interface IUriService {

    /** 打开 uri 指向的页面 */
    fun handleUri(uri: String)

    /** 站内网页链接的 host，和把网页地址放进站内链接的格式 */
    val webHost: String
        get() = "webview"

    val webValue: String
        get() = "girgir://webview?url=%s"

    /** 打开链接 [url] */
    fun openUrl(url: String) = handleUri(url)

    /** 甜蜜之吻弹窗链接的 host */
    fun getSweetKissDialogHost() = "sweetKissDialog"

    /** 召唤消息弹窗链接的 host */
    fun getSendUserCallbackMsgHost() = "sendUserCallbackMsg"

    /** 打开链接 [uri] */
    fun openUri(uri: String) = handleUri(uri)
}
