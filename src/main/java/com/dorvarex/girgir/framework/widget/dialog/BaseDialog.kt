/*
 * Shows a DialogFragment tagged with getDialogName(), which defaults to the class's simple name.
 * Each show path returns silently when its host cannot take a fragment transaction, so a call may
 * show nothing.
 */
package com.dorvarex.girgir.framework.widget.dialog

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The app's dialog base: shows itself on the activity a context belongs to, or on a fragment,
 * under getDialogName() as its tag.
 */
open class BaseDialog : DialogFragment() {

    open fun getDialogName(): String = javaClass.simpleName

    open fun dialogTag(): String = getDialogName()

    open fun getDialogTag(): String = dialogTag()

    open fun show(activity: FragmentActivity) = show(activity as Context?)

    open fun show(context: Context?) {
        var ctx = context
        // Unwraps ContextWrapper layers, such as themed wrappers, until it reaches the activity; a
        // context with no activity returns.
        while (ctx !is FragmentActivity && ctx is ContextWrapper) ctx = ctx.baseContext
        val activity = ctx as? FragmentActivity ?: return
        // Committing after state is saved throws, so finishing or saved activities are skipped.
        if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return
        show(activity.supportFragmentManager, getDialogName())
    }

    open fun show(fragment: Fragment) {
        if (fragment.isAdded && !fragment.childFragmentManager.isStateSaved) {
            show(fragment.childFragmentManager, getDialogName())
        }
    }

    fun hide() {
        if (isAdded) dismissAllowingStateLoss()
    }
}
