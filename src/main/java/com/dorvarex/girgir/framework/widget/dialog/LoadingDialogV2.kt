/*
 * Fills the loading dialog from its LoadingDialogV2Param. The content line is hidden when empty,
 * outside taps cancel as the param says, and a positive timeout in ms dismisses the dialog.
 */
package com.dorvarex.girgir.framework.widget.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorvarex.girgir.framework.R
import net.androidex.basedialogfragment.BaseDialogFragment

/** The loading dialog of LoadingDialogV2Utils: its content text, closed after its timeout when above 0. */
class LoadingDialogV2 : BaseDialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val param = dialogParam as? LoadingDialogV2Param ?: return
        view.findViewById<TextView>(R.id.tv_loading_content).apply {
            text = param.content
            visibility = if (param.content.isEmpty()) View.GONE else View.VISIBLE
        }
        dialog?.setCanceledOnTouchOutside(param.cancelTouchOutside)
        // Dismissing with state loss allowed means a timeout that fires after state is saved does
        // not throw.
        if (param.timeout > 0) view.postDelayed({ dismissAllowingStateLoss() }, param.timeout)
    }
}
