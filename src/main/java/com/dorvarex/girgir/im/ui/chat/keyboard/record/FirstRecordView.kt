package com.dorvarex.girgir.im.ui.chat.keyboard.record

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.mediaservice.api.IMediaService
import service.ServiceLocator

/**
 * The record button of the first-message panel: pressing it records (IMediaService, after its
 * permission dialog), releasing it stops; the finished recording (or one stopped at the limit)
 * goes to the callback.
 */
class FirstRecordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var callback: ((String?, Int) -> Unit)? = null

    init {
        @SuppressLint("ClickableViewAccessibility")
        setOnTouchListener { _, event ->
            val activity = context as? FragmentActivity
            val media = ServiceLocator.getService(IMediaService::class.java)
            if (activity == null || media == null) return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> media.startAudioRecord(activity, "im_${System.currentTimeMillis()}", IMediaService.TYPE_GP_WAV,
                    activity, activity, { onRecorded(it.path, it.duration) })
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> media.stopAudioRecord(activity) { onRecorded(it.path, it.duration) }
            }
            true
        }
    }

    fun setCallback(callback: (String?, Int) -> Unit) {
        this.callback = callback
    }

    /** A recording of [duration] s at [path] is done. */
    fun onRecorded(path: String?, duration: Int) = callback?.invoke(path, duration)
}
