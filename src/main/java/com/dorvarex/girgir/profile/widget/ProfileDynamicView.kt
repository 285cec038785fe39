/*
 * Shows one 72dp square thumbnail per moment in a row; tapping a thumbnail opens that moment's
 * detail page. init stores the uid, which only appears in the log line, and updateData rebuilds
 * the whole row each time.
 */
package com.dorvarex.girgir.profile.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.dorvarex.girgir.dynamic.bean.DynamicDetailSource
import com.dorvarex.girgir.dynamic.detail.DynamicDetailActivity
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.util.BooleanUtil
import log.Logger

/** The photos of the user's latest moments (post id to photo URL); a tap on one opens its post. */
class ProfileDynamicView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var uid = 0L

    fun init(uid: Long) {
        this.uid = uid
    }

    fun updateData(photos: List<Pair<Long, String>>) {
        Logger.info("ProfileDynamicView", "moments of $uid: ${photos.size} photos")
        // Clearing first makes each update replace the row instead of appending to it; an empty
        // list leaves the row empty.
        removeAllViews()
        photos.forEach { (id, url) ->
            addView(ImageView(context).also {
                GlideUtilsKt.loadImage(it, url, BooleanUtil.dp(72), BooleanUtil.dp(72))
                // The cast gives null when the view's context is not itself an Activity, for
                // example a wrapped context. The post id captured from the pair decides which
                // moment opens.
                it.setOnClickListener { DynamicDetailActivity.start(context as? Activity, id, false, DynamicDetailSource.DYNAMIC_LIST) }
            }, BooleanUtil.dp(72), BooleanUtil.dp(72))
        }
    }
}
