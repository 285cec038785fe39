package com.dorvarex.girgir.framework.widget.dialog

/**
 * 这里定义了Dialog的生命周期的回调类
 */
abstract class DialogLifecycleAdapter {

    /** 弹窗消失的回调 */
    open fun onDismiss(dialog: BaseDialog) {}

    /** 弹窗显示的回调 */
    open fun onShow(dialog: BaseDialog) {}
}
