/*
 * Builds a bottom sheet that shows an image taken from app config and three text buttons for
 * camera, photo and cancel. The constructor sets the layout, places the sheet full width at the
 * bottom and lets an outside touch cancel it. Once the dialog is attached to a window, the image
 * is loaded and each button reports to the listener and then closes the dialog.
 */
package com.dorvarex.girgir.framework.widget.dialog

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import android.widget.TextView
import com.dorvarex.girgir.framework.R
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import log.Logger

/**
 * 头像上传建议弹窗
 */
class PhotoSelectFaceGuideDialog(context: Context, val listener: OnItemClickListener) :
    FixHeightBottomSheetDialog(context, R.style.BottomSheetDialog) {

    companion object {
        private const val TAG = "PhotoSelectFaceGuideDialog"
    }

    init {
        this.setContentView(R.layout.dialog_photo_select_face_guide)
        window?.let { win ->
            win.attributes?.apply {
                width = LayoutParams.MATCH_PARENT
                gravity = Gravity.BOTTOM
            }
        }
        setCanceledOnTouchOutside(true)
    }

    /**
     * Initializers run in declaration order, so this is read after the init block, once per
     * dialog, and is set before onAttachedToWindow uses it.
     */
    private val url = AppConfigV2.getString(AppConfigKey.PHOTO_SELECT_FACE_GUIDE)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val imageView = findViewById<ImageView>(R.id.imv_pic)
        GlideUtilsKt.loadImage(imageView, url)

        // setOnClickListener replaces any earlier listener, so a second attach still leaves one
        // listener per button. A missing view is skipped by the safe call.
        findViewById<TextView>(R.id.tv_select_camera)?.setOnClickListener {
            Logger.info(TAG, "onAttachedToWindow() clickSelectCamera")
            listener.clickSelectCamera()
            this@PhotoSelectFaceGuideDialog.dismiss()
        }
        findViewById<TextView>(R.id.tv_select_photo)?.setOnClickListener {
            Logger.info(TAG, "onAttachedToWindow() clickSelectPhoto")
            listener.clickSelectPhoto()
            this@PhotoSelectFaceGuideDialog.dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel)?.setOnClickListener {
            Logger.info(TAG, "onAttachedToWindow() clickCancel")
            listener.clickCancel()
            this@PhotoSelectFaceGuideDialog.dismiss()
        }
    }

    interface OnItemClickListener {
        fun clickSelectCamera()
        fun clickSelectPhoto()
        fun clickCancel()
    }
}
