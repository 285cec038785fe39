/*
 * Base for bottom-sheet dialog fragments that builds a transparent, untitled sheet dialog,
 * replaces any earlier instance with the same tag when shown, and reports itself to a leak watcher
 * once destroyed. Subclasses supply only the tag, which is used for both lookup and display.
 */
package com.dorvarex.girgir.framework.widget.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.dorvarex.girgir.framework.R
import com.dorvarex.girgir.framework.util.ILeak
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import log.Logger
import service.ServiceLocator

abstract class BaseBottomSheetDialog : BottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws unless the fragment is attached to an activity.
        val dialog = FixHeightBottomSheetDialog(activity!!, R.style.UserCardBottomDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped when no leak service is registered.
        ServiceLocator.instance.getService(ILeak::class.java)?.watch(this)
    }

    fun show(context: Context?) {
        // A null or non-activity context silently shows nothing.
        val fragmentActivity = context as? FragmentActivity ?: return
        show(fragmentActivity.supportFragmentManager)
    }

    fun show(manager: FragmentManager) {
        try {
            val fragmentTransaction = manager.beginTransaction()
            val fragment = manager.findFragmentByTag(getDialogTag())
            fragment?.let {
                // Removing the old fragment first stops same-tag dialogs from stacking.
                fragmentTransaction.remove(it).commitAllowingStateLoss()
            }
            super.show(manager, getDialogTag())
            // Runs the queued removal and show at once; failures are only logged.
            val result = manager.executePendingTransactions()
            Logger.i(getDialogTag(), "立即执行 $result")
        } catch (ex: Exception) {
            Logger.e(getDialogTag(), "showDialog fail", ex)
        }
    }

    abstract fun getDialogTag(): String
}
