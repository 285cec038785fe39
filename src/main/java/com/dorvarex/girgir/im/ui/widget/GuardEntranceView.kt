package com.dorvarex.girgir.im.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt

/**
 * The guard entry of the chat, shown while the other user has a guard ([guardUid]) with its [badge]:
 * a tap on it, or on its invite button, goes to its listener.
 */
class GuardEntranceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var guardUid = 0L
        set(value) {
            field = value
            visibility = if (value == 0L) View.GONE else View.VISIBLE
        }

    private val badgeView by lazy { ImageView(context).also { addView(it) } }

    /** The guard's badge image (its URL). */
    var badge: String? = null
        set(value) {
            field = value
            GlideUtilsKt.loadImage(badgeView, value)
        }

    init {
        visibility = View.GONE
    }

    fun setClickInviteGuardListen(listener: () -> Unit) {
        getChildAt(0)?.setOnClickListener { listener() }
    }

    fun setClickGuardListen(listener: () -> Unit) {
        setOnClickListener { listener() }
    }
}
