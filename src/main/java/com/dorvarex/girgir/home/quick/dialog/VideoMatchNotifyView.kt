/*
 * Shows a match invite inside an already inflated layout. initData fills in the title and content,
 * and setCallBack hooks the close and pick buttons.
 */
package com.dorvarex.girgir.home.quick.dialog

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.home.R

/** A match invite: its title and content from the arguments, a pick and a close button. */
class VideoMatchNotifyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun initData(arguments: Bundle?) {
        // A null bundle or a missing key shows empty text rather than failing.
        findViewById<TextView>(R.id.video_notify_title).text = arguments?.getString("title").orEmpty()
        findViewById<TextView>(R.id.video_notify_content).text = arguments?.getString("content").orEmpty()
    }

    /**
     * Each call replaces the earlier listeners. Both lookups find children by id, so the invite
     * layout must already be inside this view.
     */
    fun setCallBack(close: () -> Unit, pick: () -> Unit) {
        findViewById<View>(R.id.video_notify_close).setOnClickListener { close() }
        findViewById<View>(R.id.video_notify_pick).setOnClickListener { pick() }
    }
}
