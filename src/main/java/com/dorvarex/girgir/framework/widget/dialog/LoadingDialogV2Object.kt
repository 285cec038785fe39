package com.dorvarex.girgir.framework.widget.dialog

import android.content.Context

/** The loading dialog under the name its callers use: shown over a page, dismissed from the page it was shown over. */
object LoadingDialogV2Utils {
    private var shownOver: Context? = null

    fun show(context: Context?) {
        shownOver = context
        com.dorvarex.girgir.framework.widget.dialog.showLoadingDialog2(context)
    }

    fun showLoading(context: Context?) = show(context)

    fun hideLoading(context: Context?) = com.dorvarex.girgir.framework.widget.dialog.dismissLoadingDialog2(context)

    fun showLoadingDialog2(context: Context?) = show(context)

    fun dismissLoadingDialog2(context: Context?) = hideLoading(context)

    fun dismiss() {
        hideLoading(shownOver)
        shownOver = null
    }
}
