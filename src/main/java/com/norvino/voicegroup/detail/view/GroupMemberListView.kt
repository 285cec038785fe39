/*
 * Builds three views in code, stacked vertically: the member count, the manage label (hidden at
 * first) and one text row per member. The owner refreshes each part separately.
 */
package com.norvino.voicegroup.detail.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.norvino.voicegroup.R
import entity.GroupMemberItem

/** The group's member count and its members with their roles; admins see the manage icon. */
class GroupMemberListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val count = TextView(context)
    private val admin = TextView(context).apply { setText(R.string.groupchat_manage); visibility = GONE }
    private val rows = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        addView(count)
        addView(admin)
        addView(rows)
    }

    /**
     * Clears every row and rebuilds them from the list. Null entries are skipped, and each row
     * reads the member's nickname followed by the name of their role.
     */
    fun refreshData(members: List<GroupMemberItem?>) {
        rows.removeAllViews()
        members.filterNotNull().forEach { rows.addView(TextView(context).apply { text = "${it.info().nickName} ${it.role().name}" }) }
    }

    /**
     * Fills the count from a formatted string resource.
     */
    fun setMemberCount(memberCount: Int) {
        count.text = context.getString(R.string.groupchat_member_count, memberCount)
    }

    /**
     * Only changes the label's visibility; no click action is attached to it here.
     */
    fun showAdminIcon(show: Boolean) {
        admin.visibility = if (show) VISIBLE else GONE
    }
}
