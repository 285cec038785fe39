// Stand-in for the image picker SDK (not available): there is no gallery screen; a pick takes the
// newest files (up to the max count, one without multi-select) from the app's Pictures folder
// (photos) or Movies folder (videos, .mp4), the way a user would pick them, and hands them to the
// callback on the main thread. Cropping is not done.
package com.yy.imagepicker.image.builder

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Environment
import com.yy.imagepicker.image.bean.ImageItem
import com.yy.imagepicker.image.callback.PickerCallback

class ImagePickerBuilder {
    class CropParam {
        fun setTopGuideText(text: String) = Unit
    }

    class PickerParam {
        internal var mode = Mode.PICTURE
        internal var multi = true
        internal var maxCount = 9
        internal var callback: PickerCallback? = null
        val cropParam = CropParam()

        fun setMode(mode: Mode) { this.mode = mode }
        fun setMultiSelectAble(able: Boolean) { multi = able }
        fun setMaxCount(count: Int) { maxCount = count }
        fun setNeedCrop(need: Boolean) = Unit
        @set:JvmName("needCropValue")
        var needCrop = false
        @set:JvmName("multiSelectAbleValue")
        var multiSelectAble: Boolean
            get() = multi
            set(value) { multi = value }
        fun setCallback(callback: PickerCallback) { this.callback = callback }
    }

    val pickerParam = PickerParam()

    fun build(activity: Activity) {
        val p = pickerParam
        val video = p.mode == Mode.VIDEO
        val dir = activity.getExternalFilesDir(if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
        val files = dir?.listFiles()?.filter { it.isFile && it.name.endsWith(".mp4") == video }
            ?.sortedByDescending { it.lastModified() }.orEmpty().take(if (p.multi) p.maxCount else 1)
        val items = ArrayList(files.map { file ->
            ImageItem().apply {
                path = file.path
                mimeType = if (video) "video/mp4" else "image/" + file.extension
                if (!video) {
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    file.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
                    width = options.outWidth
                    height = options.outHeight
                }
            }
        })
        activity.runOnUiThread { p.callback?.onSuccess(items) }
    }
}
