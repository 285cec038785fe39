/*
 * Shows the group's rank and score as one line of text taken from a string resource.
 */
package com.norvino.voicegroup.detail.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.duowan.voice.family.protocol.service.FamilySvcAggregation
import com.norvino.voicegroup.R

/** The group's place among the families and its score. */
class GroupDetailRankView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setData(info: FamilySvcAggregation.FamilyBizInfo) {
        // The resource's format receives the rank first and the score second.
        text = context.getString(R.string.groupchat_rank, info.rank, info.score)
    }
}
