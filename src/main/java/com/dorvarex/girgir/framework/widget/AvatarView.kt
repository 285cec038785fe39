/*
 * Stacks a circle-clipped image that fills the frame with a smaller medal image pinned to the
 * lower-right corner. The medal starts hidden, and nothing here makes it visible. updateAvatarUrl
 * records the url and loads it through the Glide helper. The medal's size and drawable are set
 * separately, and nothing ties them to the avatar.
 */
package com.dorvarex.girgir.framework.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.widget.image.CircleImageView

/** A round avatar with a small medal (badge) at its lower right. */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Added first, so the medal, which is added after it, draws on top.
     */
    val avatarView = CircleImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    val medalView = ImageView(context).also {
        it.visibility = GONE
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
    }

    var avatarUrl: String? = null
        private set

    fun updateAvatarUrl(url: String?) {
        avatarUrl = url
        GlideUtilsKt.loadImage(avatarView, url)
    }

    fun updateMedalSize(width: Int, height: Int) {
        medalView.layoutParams = (medalView.layoutParams as LayoutParams).apply { this.width = width; this.height = height }
    }

    fun updateMedalResId(resId: Int) {
        medalView.setImageResource(resId)
    }
}
