/*
 * Shows the picked photos or the one picked video for a new post, with an add-photo and an
 * add-video button that each open the image picker. A new pick replaces whatever of the other kind
 * was there, so imageBeam and videoBean are never filled at the same time. After every non-empty
 * pick the view updates its count label and add-photo button, then calls upDataPublishStatus on
 * the callback so the screen can re-check whether it may publish.
 */
package com.dorvarex.girgir.dynamic.publish

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.dynamic.R
import com.yy.imagepicker.image.bean.ImageItem
import com.yy.imagepicker.image.builder.ImagePickerBuilder
import com.yy.imagepicker.image.builder.Mode
import com.yy.imagepicker.image.callback.PickerCallback

/** The publish screen's photos (up to 9) or one video; the add button opens the picker. */
class EditPhotoWallView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface PhotoWallCallback {
        fun upDataPublishStatus()
        fun finishAct()
    }

    /**
     * Optional; a pick made while it is null still updates the view, and simply nobody is told.
     */
    private var mCallback: PhotoWallCallback? = null

    /** 1 photos, 2 a video. */
    var type = 1
        private set
    /**
     * The picked photos in pick order; it holds at most MAX_COUNT items, because every addAll is
     * trimmed to the room left.
     */
    val imageBeam = ArrayList<ImageItem>()
    var videoBean: ImageItem? = null
        private set

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.dynamic_photo_wall_view, this, true)
        findViewById<ImageView>(R.id.iv_add_photo).setOnClickListener { pick(Mode.PICTURE) }
        findViewById<ImageView>(R.id.iv_add_video).setOnClickListener { pick(Mode.VIDEO) }
        update()
    }

    fun setMCallback(callback: PhotoWallCallback?) {
        mCallback = callback
    }

    /**
     * True when either kind of media is present, so a screen can use it without looking at type.
     */
    fun hasPic() = imageBeam.isNotEmpty() || videoBean != null

    private fun pick(mode: Mode) = ImagePickerBuilder().also { builder ->
        with(builder.pickerParam) {
            setMode(mode)
            // Only photos allow several items per pick; a video pick is always a single item.
            setMultiSelectAble(mode == Mode.PICTURE)
            // The picker is told only how much room is left: with 3 photos already picked it
            // allows 6 more, and with 9 it would be asked for 0.
            setMaxCount(if (mode == Mode.VIDEO) 1 else MAX_COUNT - imageBeam.size)
            setCallback(object : PickerCallback {
                override fun onSuccess(selectPhotoList: ArrayList<ImageItem>) {
                    if (selectPhotoList.isEmpty()) return
                    // Photos and a video are not mixed: the new pick replaces the other kind.
                    if (mode == Mode.VIDEO) {
                        imageBeam.clear()
                        videoBean = selectPhotoList[0]
                        type = 2
                    } else {
                        videoBean = null
                        // The take repeats the limit on the result in case the picker returns more
                        // than asked: with 7 photos and 4 returned, only 2 are kept.
                        imageBeam.addAll(selectPhotoList.take(MAX_COUNT - imageBeam.size))
                        type = 1
                    }
                    update()
                    mCallback?.upDataPublishStatus()
                }
            })
        }
        // The view's context must be an Activity for the picker to start; any other context makes
        // this cast throw.
        builder.build(context as Activity)
    }

    private fun update() {
        // While a video is present the label shows the video text instead of a count such as 4/9.
        findViewById<TextView>(R.id.tv_photo_count).text =
            if (videoBean != null) context.getString(R.string.dynamic_video_picked) else "${imageBeam.size}/$MAX_COUNT"
        // Only photo adding is switched off at the limit; the video button stays usable, and a
        // video pick clears the photos.
        findViewById<ImageView>(R.id.iv_add_photo).isEnabled = imageBeam.size < MAX_COUNT
    }

    companion object {
        const val MAX_COUNT = 9
    }
}
