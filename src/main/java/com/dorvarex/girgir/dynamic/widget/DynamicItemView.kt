/*
 * Fills one post's row from a DynamicShowInfo: nickname, text, picture count, a strip of
 * thumbnails, the like count with its selected state, and the comment count. updateDynamicData can
 * be called again on the same view with another post, and every field is overwritten. Missing
 * nested parts give blank text or zero instead of an error.
 */
package com.dorvarex.girgir.dynamic.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.dynamic.R
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.DynamicShowInfo

/** One post: its poster, text, photo count and photos, likes and comments. */
class DynamicItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.dynamic_item_view, this, true)
    }

    fun updateDynamicData(info: DynamicShowInfo) {
        findViewById<TextView>(R.id.dynamic_user_nick).text = info.userInfo?.nickName
        findViewById<TextView>(R.id.dynamic_content).text = info.dynamicInfo?.content
        // A post with no picture list shows a count of 0.
        findViewById<TextView>(R.id.dynamic_pic_count).text = context.getString(R.string.dynamic_pic_count, info.dynamicInfo?.pic?.size ?: 0)
        findViewById<LinearLayout>(R.id.dynamic_pics).run {
            // The old thumbnails are removed first so that reusing the view for another post does
            // not leave its images behind.
            removeAllViews()
            info.dynamicInfo?.pic?.forEach { url ->
                addView(ImageView(context).also { GlideUtilsKt.loadImage(it, url, BooleanUtil.dp(72), BooleanUtil.dp(72)) }, BooleanUtil.dp(72), BooleanUtil.dp(72))
            }
        }
        findViewById<TextView>(R.id.dynamic_like_num).text = (info.statisticsInfo?.likeNum ?: 0).toString()
        // The like count is shown as selected only when likeFlag is exactly 1; any other value
        // shows it as not liked.
        findViewById<TextView>(R.id.dynamic_like_num).isSelected = info.likeFlag == 1
        findViewById<TextView>(R.id.dynamic_comment_num).text = (info.statisticsInfo?.commentNum ?: 0).toString()
    }
}
