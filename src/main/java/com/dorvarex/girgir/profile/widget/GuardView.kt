/*
 * Holds one avatar image and stays hidden until update receives data.
 */
package com.dorvarex.girgir.profile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.widget.onClick

/** The user's guard, shown while there is one: a tap opens its info, a long press the guard list. */
class GuardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val avatar = ImageView(context).also { addView(it) }
    private var data: GuardViewData? = null

    init {
        visibility = View.GONE
    }

    fun update(info: GuardViewData?) {
        data = info
        // Null hides the view; the image load is still called, with a null url.
        visibility = if (info == null) View.GONE else View.VISIBLE
        GlideUtilsKt.loadImage(avatar, info?.avatarUrl)
    }

    /**
     * The data is read at tap time, so a tap while there is no data does nothing.
     */
    fun setClickGuardListen(listener: (GuardViewData) -> Unit) = onClick { data?.let(listener) }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    fun setGotoGuardListListen(listener: () -> Unit) = setOnLongClickListener { listener(); true }
}
