package com.dorvarex.girgir.webview.api

import android.app.Activity

/** What a page shown in the app may ask of it (the activity banner's API); each call gives its answer. */
abstract class JsSupportWebApiAdapter {
    abstract fun getActivity(): Activity

    abstract fun getUrl(): String

    abstract fun closeActWebView(param: String?): String

    abstract fun openActDetail(param: String?): String

    abstract fun fetchActEntryData(param: String?, jsCallback: IJsApiModule.IJSCallback?): String

    abstract fun subscribeActEntryData(param: String?, jsCallback: IJsApiModule.IJSCallback?): String
}
