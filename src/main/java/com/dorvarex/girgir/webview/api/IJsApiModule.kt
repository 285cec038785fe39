package com.dorvarex.girgir.webview.api

/** A web page's JS API. */
interface IJsApiModule {
    /** Answers a page's call: [result] is handed to the page's callback. */
    interface IJSCallback {
        fun invokeCallback(result: String)
    }
}
