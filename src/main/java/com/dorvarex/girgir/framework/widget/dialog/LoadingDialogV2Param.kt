/*
 * Holds the settings for the loading dialog. Content, timeout and the touch-outside flag are kept
 * as fields, while layout, size, dim, gravity and cancelable are passed on to DialogParam.
 */
package com.dorvarex.girgir.framework.widget.dialog

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.dorvarex.girgir.framework.R
import net.androidex.basedialogfragment.DialogParam
import org.parceler.Parcel

/**
 * Defaults are the loading layout, wrap-content width and height, a 0.5 dim, gravity 0 and
 * cancelable on.
 */
@Parcel
class LoadingDialogV2Param  @JvmOverloads constructor(
    @JvmField var content: String = "",
    @JvmField var timeout: Long = 0L,
    @LayoutRes layoutResource:Int = R.layout.layout_dialog_loading,
    dialogWidth :Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    dialogHeight :Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    dimAmount: Float = 0.5f,
    gravity: Int = 0,
    cancelable: Boolean = true,
    @JvmField var cancelTouchOutside :Boolean = true) : DialogParam(layoutResource,dialogWidth,dialogHeight,dimAmount,gravity,cancelable) {
}
