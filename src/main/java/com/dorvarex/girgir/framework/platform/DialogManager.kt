package com.dorvarex.girgir.framework.platform

import androidx.fragment.app.FragmentActivity

/** Shows an activity's dialogs one at a time, in turn. */
class DialogManager(private val activity: FragmentActivity) {
    private val queue = ArrayDeque<IDialog>()
    private var showing: IDialog? = null

    fun addDialog(dialog: IDialog) = queue.addLast(dialog)

    /** Puts [dialog] first and shows it unless another dialog shows. */
    fun insertDialog(dialog: IDialog) {
        queue.addFirst(dialog)
        showNext()
    }

    fun showNext() {
        if (showing != null || activity.isFinishing) return
        val dialog = queue.removeFirstOrNull() ?: return
        dialog.setDismissListener {
            showing = null
            showNext()
        }
        if (dialog.showByManager(activity)) showing = dialog else showNext()
    }
}
