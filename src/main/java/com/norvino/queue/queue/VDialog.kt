package com.norvino.queue.queue

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * A dialog of the dialog queue: shown on an activity under its class name. The children added
 * before it shows are bound to its view once that is created.
 */
open class VDialog : DialogFragment() {
    private val children = ArrayList<(View) -> Unit>()

    fun addChild(child: (View) -> Unit) {
        children.add(child)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        children.forEach { it(view) }
    }

    open fun show(activity: FragmentActivity) {
        show(activity.supportFragmentManager, javaClass.simpleName)
    }
}
