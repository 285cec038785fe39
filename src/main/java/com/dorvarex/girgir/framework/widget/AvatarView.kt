package com.dorvarex.girgir.framework.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.widget.image.CircleImageView

/** A user's round avatar. */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val avatarView = CircleImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    /** The url of the avatar shown. */
    var avatarUrl: String? = null
        private set

    fun updateAvatarUrl(url: String?) {
        avatarUrl = url
        GlideUtilsKt.loadImage(avatarView, url)
    }
}
