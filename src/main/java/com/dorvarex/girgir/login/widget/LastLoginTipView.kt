/*
 * Inflates login_layout_last_login into this frame and exposes the inflated av_avatar child as
 * avatarView for callers to fill.
 */
package com.dorvarex.girgir.login.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.dorvarex.girgir.framework.widget.image.CircleImageView
import com.dorvarex.girgir.login.R

class LastLoginTipView @JvmOverloads constructor(
        ctx: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FrameLayout(ctx, attrs, defStyle) {

    val avatarView: CircleImageView

    init {
        val view = LayoutInflater.from(ctx).inflate(R.layout.login_layout_last_login, this)
        // Inflating with this as root attaches the layout and returns this frame, so the lookup
        // searches the inflated children.
        avatarView = view.findViewById<View>(R.id.av_avatar) as CircleImageView
    }
}
