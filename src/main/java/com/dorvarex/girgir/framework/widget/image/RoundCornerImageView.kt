package com.dorvarex.girgir.framework.widget.image

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt

/** An image view for rounded covers and avatars (drawn square here). */
class RoundCornerImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatImageView(context, attrs, defStyle) {

    /** Shows [placeholderResId], then the image at [imgUrl], cropped to fill when [centerCrop]; [radius] is not drawn here. */
    fun loadRoundCornerImage(imgUrl: String?, placeholderResId: Int? = null, radius: Float = 0f, centerCrop: Boolean = false) {
        if (centerCrop) scaleType = ScaleType.CENTER_CROP
        GlideUtilsKt.loadImage(this, imgUrl, placeholder = placeholderResId ?: 0)
    }
}
