/*
 * Builds the heart-beat bar once from its layout, then lets the page mount it, route its three
 * buttons to callbacks and show the like state. The stored flag (setHeartBeat) and the button's
 * look (showHeartBeatBnLight) are set separately, so a caller that changes one must also update
 * the other.
 */
package com.dorvarex.girgir.profile.widget

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.personal.R

/** The bottom bar on another user's profile: like ("heart beat"), chat and call. */
class ProfileBottomHeartBeatStyle(activity: Activity) {
    /**
     * The throwaway FrameLayout parent only supplies layout params for the XML root. Attach is
     * false, so the bar has no parent until attachView.
     */
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.profile_bottom_heart_beat, FrameLayout(activity), false)

    /** Whether the user already liked the target today. */
    var isHeartBeat = false
        private set

    fun setHeartBeat(heartBeat: Boolean) {
        isHeartBeat = heartBeat
    }

    /**
     * Selected state and label switch together: true shows the sent text on a selected button.
     */
    fun showHeartBeatBnLight(light: Boolean) {
        view.findViewById<TextView>(R.id.tv_heart_beat).apply {
            isSelected = light
            setText(if (light) R.string.profile_heart_beat_sent else R.string.profile_heart_beat)
        }
    }

    /**
     * Removes the bar from any earlier parent first, because addView rejects a view that already
     * has one. Repeated calls therefore move the bar instead of failing.
     */
    fun attachView(parent: FrameLayout) {
        (view.parent as? ViewGroup)?.removeView(view)
        parent.addView(view)
    }

    fun setClickHeartBeatListen(listener: () -> Unit) = view.findViewById<View>(R.id.tv_heart_beat).onClick { listener() }

    fun setClickIMListen(listener: () -> Unit) = view.findViewById<View>(R.id.tv_chat).onClick { listener() }

    fun setClickCallListen(listener: () -> Unit) = view.findViewById<View>(R.id.tv_call).onClick { listener() }
}
