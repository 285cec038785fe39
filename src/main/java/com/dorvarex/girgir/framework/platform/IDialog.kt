package com.dorvarex.girgir.framework.platform

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** A dialog a dialog queue can show in turn. */
interface IDialog {
    fun setDismissListener(listener: () -> Unit)

    /** Whether a later dialog may replace this one while it shows. */
    fun canReplace(): Boolean

    fun showByManager(act: FragmentActivity): Boolean

    fun showByManager(fragment: Fragment)

    fun getDialogTag(): String
}
