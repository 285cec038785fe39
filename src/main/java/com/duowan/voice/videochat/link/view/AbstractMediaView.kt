/*
 * Holds the one click listener for a call screen. Subclasses read chatClickListener when a button
 * is tapped, so setting a new listener replaces the old one for all later taps.
 * OnChatClickListener has one callback for each call-screen action.
 */
package com.duowan.voice.videochat.link.view

import android.content.Context
import android.widget.FrameLayout

/** A call screen's view: its buttons report to the [OnChatClickListener]. */
abstract class AbstractMediaView(context: Context) : FrameLayout(context) {
    /**
     * Stays null until setChatActionClickListener is called. Until then, taps in AbstractChatView
     * reach no one.
     */
    protected var chatClickListener: OnChatClickListener? = null

    fun setChatActionClickListener(listener: OnChatClickListener) {
        chatClickListener = listener
    }

    interface OnChatClickListener {
        fun onFinishClick()
        fun onCancelClick()
        fun onSpeakerClick()
        fun onAcceptClick()
        fun onMuteClick()
        fun onCallBackClick()
        fun onClosePreviewClick()
        fun onCameraClick()
        fun onMinimizeClick()
        fun onSwitchPreviewClick()
        fun onStickersClick()
        fun onSwitchCameraClick()
        fun onMoneyAddClick()
        fun onReportClick()
        fun onCloseLinkClick()
    }
}
