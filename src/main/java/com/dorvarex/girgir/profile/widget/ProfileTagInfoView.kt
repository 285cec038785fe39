/*
 * Rebuilds a row of padded text tags on each update: interests first, then personalities.
 */
package com.dorvarex.girgir.profile.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.girgir.proto.nano.GirgirUser

/** The user's interests and personalities, one tag each. */
class ProfileTagInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun update(info: GirgirUser.UserInfo) {
        // Clearing first keeps repeated updates from stacking tags. A tag present in both lists
        // shows twice.
        removeAllViews()
        (info.interests + info.personalities).forEach { tag ->
            addView(TextView(context).apply { text = tag; setPadding(BooleanUtil.dp(8), 0, BooleanUtil.dp(8), 0) })
        }
    }
}
