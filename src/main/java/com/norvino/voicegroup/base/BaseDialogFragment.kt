/*
 * Sizes a dialog fragment to the screen each time it starts, using ratios that subclasses may
 * override.
 */
package com.norvino.voicegroup.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** A voice-group dialog: its view is the layout [getLayoutId] names, its size the screen's times [getWidthRatio] and [getHeightRatio]. */
abstract class BaseDialogFragment : DialogFragment() {
    abstract fun getLayoutId(): Int

    open fun getWidthRatio(): Float = 0.8f

    /**
     * A ratio of zero (the default) or below makes the height wrap its content.
     */
    open fun getHeightRatio(): Float = 0f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onStart() {
        super.onStart()
        val screen = resources.displayMetrics
        // For example, on a 1080x2400 screen with the defaults, the window is 864 pixels wide and
        // wraps its height; a height ratio of 0.5 gives a height of 1200.
        val height = getHeightRatio().let { if (it > 0) (screen.heightPixels * it).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT }
        dialog?.window?.setLayout((screen.widthPixels * getWidthRatio()).toInt(), height)
    }

    fun showDialog(fragmentManager: FragmentManager, tag: String) = show(fragmentManager, tag)
}
