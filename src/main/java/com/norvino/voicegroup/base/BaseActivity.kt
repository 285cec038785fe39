package com.norvino.voicegroup.base

import android.os.Bundle
import android.view.View
import com.norvino.voicegroup.util.ScreenUtils

/** A voice-group page: the app's page, whose title bar [getDetailBar] sits below the status bar. */
abstract class BaseActivity : com.dorvarex.girgir.framework.platform.BaseActivity() {
    open fun getDetailBar(): View? = null

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        getDetailBar()?.let { it.setPadding(it.paddingLeft, ScreenUtils.statusBarHeight(this), it.paddingRight, it.paddingBottom) }
    }
}
