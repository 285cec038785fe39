package com.dorvarex.girgir.commonresource.widget

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorvarex.girgir.framework.util.ActivityTracker

/** The one floating window (a minimized call or room): a view over the content of the activity on top, which it follows. */
class FloatWindowManager private constructor() {
    private var view: View? = null

    init {
        ActivityTracker.onTop += ::attach
    }

    fun show(view: View?) {
        dismissFloatWindow()
        this.view = view
        view?.visibility = View.VISIBLE
        attach(ActivityTracker.notDestroyedTopActivity())
    }

    /** Moves the window over [activity]'s content. */
    private fun attach(activity: Activity?) {
        val view = view ?: return
        val content = activity?.findViewById<ViewGroup>(android.R.id.content) ?: return
        if (view.parent === content) return
        (view.parent as? ViewGroup)?.removeView(view)
        content.addView(view, view.layoutParams ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    fun hide() {
        view?.visibility = View.GONE
    }

    fun dismissFloatWindow() {
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }

    /** The activity the window shows over: the open one on top. */
    fun getContext(): Context? = ActivityTracker.notDestroyedTopActivity()

    companion object {
        @JvmStatic
        val instance = FloatWindowManager()
    }
}
