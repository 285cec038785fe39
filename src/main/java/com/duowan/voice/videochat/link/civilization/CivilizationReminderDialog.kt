/*
 * Shows the civilization reminder as a dialog whose whole content is one TextView built in code.
 * TAG gives a constant name for the dialog.
 */
package com.duowan.voice.videochat.link.civilization

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.duowan.voice.videochat.R

/** The civilization reminder over a video call. */
class CivilizationReminderDialog : BaseDialog() {
    /**
     * The view is created from the inflater's context instead of a layout file, so the dialog
     * holds only the reminder text.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setText(R.string.video_chat_civilization_reminder) }

    companion object {
        const val TAG = "CivilizationReminderDialog"
    }
}
