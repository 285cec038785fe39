/*
 * Shows or dismisses a loading dialog from an activity or a fragment, using the fragment manager
 * that matches the caller. showLoadingDialog2 packs its arguments into a LoadingDialogV2Param
 * bundle and passes it, with a tag, to ﴯ. dismissLoadingDialog2 calls ﶻ with that same tag, so the
 * two tag strings must stay in step. Any other context, null included, is only logged.
 */
@file:JvmName("LoadingDialogV2UtilsKt")

package com.dorvarex.girgir.framework.widget.dialog

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import log.Logger
import net.androidex.basedialogfragment.ﴯ
import net.androidex.basedialogfragment.ﶻ

/**
 * 用于展示/隐藏一个Loading弹窗，支持自定义内容和超时
 */
fun showLoadingDialog2(context: Context?, timeout:Long = 0, cancelTouchOutside :Boolean = true, cancelable :Boolean = true, content: String = "") {
    Logger.info("LoadingDialogV2", "showLoadingDialog, context: $context")
    when (context) {
        is FragmentActivity -> {
            val fm = context.supportFragmentManager
            // Content and timeout go in by position and the two cancel flags by name, so layout,
            // size, dim and gravity keep the param defaults.
            val dialogParam = LoadingDialogV2Param(content, timeout,
                cancelable = cancelable, cancelTouchOutside = cancelTouchOutside)
            ﴯ(context, fm, LoadingDialogV2::class.java, "LoadingDialogV2", dialogParam.toBundle())
        }
        is Fragment -> {
            val fm = context.childFragmentManager
            val dialogParam = LoadingDialogV2Param(content, timeout,
                cancelable = cancelable,cancelTouchOutside = cancelTouchOutside)
            ﴯ(context, fm, LoadingDialogV2::class.java, "LoadingDialogV2", dialogParam.toBundle())
        }
        else -> {
            Logger.info("LoadingDialogV2", "showLoadingDialog() error context: $context")
        }
    }
}

fun dismissLoadingDialog2(context: Context?) {
    Logger.info("LoadingDialogV2", "dismissLoadingDialog, context: $context")
    // A null context matches neither branch, so it ends in the else log.
    when (context) {
        is FragmentActivity -> {
            val fm = (context as? FragmentActivity)?.supportFragmentManager
            fm?.ﶻ("LoadingDialogV2")
        }
        is Fragment -> {
            val fm = (context as? Fragment)?.childFragmentManager
            fm?.ﶻ("LoadingDialogV2")
        }
        else -> {
            Logger.info("LoadingDialogV2", "dismissLoadingDialog() error context: $context")
        }
    }
}
