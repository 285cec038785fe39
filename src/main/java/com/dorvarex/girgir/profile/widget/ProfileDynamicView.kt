package com.dorvarex.girgir.profile.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.util.BooleanUtil
import log.Logger

/** The photos of the user's latest moments. */
class ProfileDynamicView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var uid = 0L

    fun init(uid: Long) {
        this.uid = uid
    }

    fun updateData(urls: List<String>) {
        Logger.info("ProfileDynamicView", "moments of $uid: ${urls.size} photos")
        removeAllViews()
        urls.forEach { url ->
            addView(ImageView(context).also { GlideUtilsKt.loadImage(it, url, BooleanUtil.dp(72), BooleanUtil.dp(72)) }, BooleanUtil.dp(72), BooleanUtil.dp(72))
        }
    }
}
