package com.dorvarex.girgir.framework.widget.dialog

import android.content.Context
import com.dorvarex.girgir.framework.platform.BaseActivity

/** Shows the loading dialog of the activity [this] is, closing it after [timeout] ms when above 0. */
fun Context.showLoading(timeout: Long = 0, cancelable: Boolean = true) =
    (this as? BaseActivity)?.showLoadingDialog(timeout, cancelable)

fun Context.hideLoading() = (this as? BaseActivity)?.hideLoadingDialog()
