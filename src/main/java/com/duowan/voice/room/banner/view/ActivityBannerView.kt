package com.duowan.voice.room.banner.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import com.dorvarex.girgir.webview.api.IJsApiModule
import com.dorvarex.girgir.webview.api.JsSupportWebApiAdapter

/**
 * The room's activity banner: a web page over the room whose script calls the app through
 * `girgir.invoke(name, param, callback)` (answered by the [JsSupportWebApiAdapter]); once closed for
 * good it stays hidden.
 */
class ActivityBannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val webView = WebView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    private var adapter: JsSupportWebApiAdapter? = null
    private var url = ""
    private var closedForGood = false

    init {
        visibility = GONE
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun setJsSupportWebApiAdapter(adapter: JsSupportWebApiAdapter) {
        this.adapter = adapter
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, "girgir")
    }

    fun setHasCloseAndNeverShow(closed: Boolean) {
        closedForGood = closed
    }

    fun getActivityBannerUrl(): String = url

    /** Shows the banner page at [bannerUrl] (none when empty). */
    fun showActivityBanner(bannerUrl: String?) {
        url = bannerUrl.orEmpty()
        visibility = if (url.isEmpty() || closedForGood) GONE else VISIBLE
        if (visibility == VISIBLE) webView.loadUrl(url)
    }

    /** The page's call of API [name]; a [callback] function of the page gets the later answers. */
    @JavascriptInterface
    fun invoke(name: String, param: String?, callback: String?): String {
        val api = adapter ?: return ""
        val answer = callback?.let { fn ->
            object : IJsApiModule.IJSCallback {
                override fun invokeCallback(result: String) {
                    webView.post { webView.evaluateJavascript("$fn($result)", null) }
                }
            }
        }
        return when (name) {
            "closeActWebView" -> api.closeActWebView(param)
            "openActDetail" -> api.openActDetail(param)
            "fetchActEntryData" -> api.fetchActEntryData(param, answer)
            "subscribeActEntryData" -> api.subscribeActEntryData(param, answer)
            "getUrl" -> api.getUrl()
            else -> ""
        }
    }
}
