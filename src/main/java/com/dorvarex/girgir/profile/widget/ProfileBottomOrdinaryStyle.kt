/*
 * Inflates the ordinary bottom bar and routes taps on its chat, audio and video buttons to
 * callbacks the page supplies.
 */
package com.dorvarex.girgir.profile.widget

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.personal.R

/** The plain bottom bar: chat, voice call and video call. */
class ProfileBottomOrdinaryStyle(activity: Activity) {
    /**
     * The FrameLayout parent only supplies layout params. Attach is false, so the inflated bar
     * starts without a parent.
     */
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.profile_bottom_ordinary, FrameLayout(activity), false)

    fun setClickChatListener(listener: () -> Unit) = view.findViewById<View>(R.id.tv_chat).onClick { listener() }

    fun setClickAudioChatListener(listener: () -> Unit) = view.findViewById<View>(R.id.tv_audio).onClick { listener() }

    fun setClickVideoChatListener(listener: () -> Unit) = view.findViewById<View>(R.id.tv_video).onClick { listener() }
}
