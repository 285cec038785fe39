/*
 * Inflates the detail page's header layout and fills it from a FamilyInfo. setData also records
 * the group id that the edit icon later opens the settings page with. The icon's click listener is
 * set once in init, while showEditIcon only switches its visibility.
 */
package com.norvino.voicegroup.detail.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.duowan.voice.family.protocol.service.FamilySvcAggregation
import com.norvino.voicegroup.R
import com.norvino.voicegroup.role.RoleManager
import com.norvino.voicegroup.setting.GroupSettingActivity
import com.norvino.voicegroup.util.ImageLoader

/** The detail page's header: the group's logo, name, title and intro; admins get the edit icon. */
class GroupDetailHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Empty until setData runs, so a tap on the edit icon before then opens the settings page with
     * an empty id.
     */
    private var groupId = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.groupchat_view_group_detail_header, this)
        // Passes RoleManager.ADMIN and no group info, so the settings page shows the admin rows
        // and a blank title.
        findViewById<ImageView>(R.id.ivEdit).setOnClickListener { GroupSettingActivity.start(context, groupId, RoleManager.ADMIN, null) }
    }

    fun setData(info: FamilySvcAggregation.FamilyInfo) {
        groupId = info.groupInfo.groupId
        ImageLoader.load(info.groupInfo.logoUrl, findViewById(R.id.ivGroupLogo))
        findViewById<TextView>(R.id.tvGroupName).text = info.groupInfo.name
        findViewById<TextView>(R.id.tvGroupIntro).text = info.groupInfo.intro
        updateFamilyTitle(info.familyBizInfo.title)
    }

    fun showEditIcon(show: Boolean) {
        findViewById<ImageView>(R.id.ivEdit).visibility = if (show) VISIBLE else GONE
    }

    fun updateFamilyTitle(title: String) {
        findViewById<TextView>(R.id.tvFamilyTitle).text = title
    }
}
