package com.dorvarex.girgir.framework.util

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import tv.athena.util.ufc9a_2

/** Small null-safe checks and view helpers. */
object BooleanUtil {
    /** Rooms may go live with video (the room-mode config turns video on). */
    @JvmStatic
    fun isSupportVideo(): Boolean = com.dorvarex.girgir.framework.appconfig.AppConfigV2.getBoolean(com.dorvarex.girgir.framework.appconfig.AppConfigKey.LIVE_MODE_VIDEO_OPEN)

    @JvmStatic
    fun isTrue(value: Boolean?): Boolean = value == true

    @JvmStatic
    fun isFemale(value: Boolean?): Boolean = value == true

    /** Whether a network is connected. */
    fun isNetworkAvailable(): Boolean = tv.athena.util.NetworkUtils.isNetworkAvailable(ufc9a_2.ﶻ())

    @JvmStatic
    fun orFalse(value: Boolean?): Boolean = value ?: false

    @JvmStatic
    fun setVisible(view: View?) = show(view)

    @JvmStatic
    fun setGone(view: View?) = hide(view)

    @JvmStatic
    fun showView(view: View?) = show(view)

    @JvmStatic
    fun hide(view: View?) {
        view?.visibility = View.GONE
    }

    @JvmStatic
    fun show(view: View?) {
        view?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun dp(dp: Int): Int = dp2px(dp)

    fun dpToPx(dp: Int): Int = dp2px(dp)

    @JvmStatic
    fun dp2px(dp: Int): Int = (dp * ufc9a_2.ﶻ().resources.displayMetrics.density + 0.5f).toInt()

    /** Lets the links in a spanned text take taps. */
    @JvmStatic
    fun setupSpanText(view: TextView) {
        view.movementMethod = LinkMovementMethod.getInstance()
        view.highlightColor = 0
    }
}
