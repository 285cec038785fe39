package com.dorvarex.girgir.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.dorvarex.girgir.webview.api.IWebViewService

/** Web pages in the system WebView ([WebViewActivity]); the app has no X5 kernel, so there is no X5 crash info to collect. */
class WebViewService : IWebViewService {
    override fun x5CrashInfo() = Unit

    override fun openWebView(context: Context?, url: String?) {
        if (context == null || url.isNullOrEmpty()) return
        context.startActivity(Intent(context, WebViewActivity::class.java).putExtra(WebViewActivity.KEY_URL, url)
            .addFlags(if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** The page that shows the web page at the intent's [KEY_URL]. */
class WebViewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply {
            settings.javaScriptEnabled = true
            loadUrl(intent.getStringExtra(KEY_URL) ?: "")
        })
    }

    companion object {
        const val KEY_URL = "url"
    }
}
