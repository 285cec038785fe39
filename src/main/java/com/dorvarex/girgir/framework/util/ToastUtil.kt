/*
 * Shows toasts from any thread. Every overload ends in a post to the main looper, so the toast
 * appears later rather than during the call. Null text shows as an empty toast.
 */
package com.dorvarex.girgir.framework.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import tv.athena.util.ufc9a_2

object ToastUtil {
    /** A short toast, shown on the main thread. */
    @JvmStatic
    fun showTips(text: String) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(ufc9a_2.ﶻ(), text, Toast.LENGTH_SHORT).show() }
    }

    @JvmStatic
    fun showToast(text: String) = showTips(text)

    /** A toast of [duration] (Toast.LENGTH_SHORT or LENGTH_LONG), shown on the main thread. */
    @JvmStatic
    fun showToast(text: String, duration: Int) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(ufc9a_2.ﶻ(), text, duration).show() }
    }

    /**
     * The string resource is resolved on the caller's thread before the post; only the toast
     * itself waits for the main thread.
     */
    @JvmStatic
    fun showToast(@StringRes id: Int) = showTips(ufc9a_2.ﶻ().getString(id))

    @JvmStatic
    fun showToastRes(@StringRes id: Int) = showToast(id)

    @JvmStatic
    fun showResToast(@StringRes id: Int) = showToast(id)

    @JvmStatic
    fun showToastMessage(text: String) = showTips(text)
    /**
     * show is overloaded on String and on a resource id; an Int argument selects the resource
     * lookup.
     */
    fun show(text: String) = showTips(text)

    fun showTextToast(text: String?) = showTips(text ?: "")

    fun showToastText(text: String) = showTips(text)

    @JvmStatic
    fun toast(text: String?) = showTips(text ?: "")

    @JvmStatic
    fun toastRes(@StringRes id: Int) = showToast(id)

    @JvmStatic
    fun show(@StringRes id: Int) = showToast(id)
}
