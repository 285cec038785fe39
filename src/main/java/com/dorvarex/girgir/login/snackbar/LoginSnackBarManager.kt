/*
 * Drives a snackbar that lives in the login page's layout. The views are looked up once from the
 * container's root view. show sets the text by failure type, sets up an optional button that opens
 * a web page, then makes the bar visible. clear only hides it.
 */
package com.dorvarex.girgir.login.snackbar

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvarex.girgir.login.R
import com.dorvarex.girgir.webview.api.IWebViewService
import service.ServiceLocator

/**
 * The login page's snackbar: a failure's text by its type (-1 failed, -2 no account, 3 wrong
 * password, 8 wrong code, 9 no code, -3 the server's text with an optional button to a page).
 */
class LoginSnackBarManager(private val activity: Activity, container: ViewGroup) {
    /**
     * All three views must exist in the root view, or construction throws.
     */
    private val bar: View = container.rootView.requireViewById(R.id.login_snackbar)
    private val text: TextView = container.rootView.requireViewById(R.id.login_snackbar_text)
    private val button: TextView = container.rootView.requireViewById(R.id.login_snackbar_btn)

    fun show(type: Int, vararg args: String) {
        // Types -2, 3, 8 and 9 use fixed strings; any other type uses the first non-empty arg,
        // else the generic failure text. Example: show(-1) with no args shows login_fail_toast.
        text.text = when (type) {
            -2 -> activity.getString(R.string.login_snackbar_no_account)
            3 -> activity.getString(R.string.login_snackbar_wrong_password)
            8 -> activity.getString(R.string.login_snackbar_wrong_code)
            9 -> activity.getString(R.string.login_snackbar_no_code)
            else -> args.firstOrNull { it.isNotEmpty() } ?: activity.getString(R.string.login_fail_toast)
        }
        // Only type -3 can have a button. Example: show(-3, "msg", "More", url) shows "msg" with a
        // visible "More" button that opens url.
        val btnText = if (type == -3) args.getOrNull(1).orEmpty() else ""
        val btnUrl = args.getOrNull(2).orEmpty()
        button.text = btnText
        button.visibility = if (btnText.isEmpty()) View.GONE else View.VISIBLE
        // The listener is set on every call even when the button is hidden; with no third arg it
        // opens an empty URL.
        button.setOnClickListener { ServiceLocator.getService(IWebViewService::class.java)?.openWebView(activity, btnUrl) }
        bar.visibility = View.VISIBLE
    }

    fun clear() {
        bar.visibility = View.GONE
    }
}
