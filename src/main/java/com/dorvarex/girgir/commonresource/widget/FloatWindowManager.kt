package com.dorvarex.girgir.commonresource.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorvarex.girgir.framework.util.ActivityTracker

/** The one floating window (a minimized call or room): a view over the current activity's content. */
class FloatWindowManager private constructor() {
    private var view: View? = null

    fun show(view: View?) {
        dismissFloatWindow()
        val content = ActivityTracker.notDestroyedTopActivity()?.findViewById<ViewGroup>(android.R.id.content) ?: return
        this.view = view?.also { content.addView(it, it.layoutParams ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)) }
    }

    fun hide() {
        view?.visibility = View.GONE
    }

    fun dismissFloatWindow() {
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }

    /** The activity the window shows over (the open one on top while none shows). */
    fun getContext(): Context? = view?.context ?: ActivityTracker.notDestroyedTopActivity()

    companion object {
        @JvmStatic
        val instance = FloatWindowManager()
    }
}
