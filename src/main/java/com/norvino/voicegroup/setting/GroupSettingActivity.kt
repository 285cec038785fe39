/*
 * Shows either the group's settings or its profile edit page, chosen by the key_edit extra. The
 * settings page shows the group's name; at admin level or above it adds rows to open the edit page
 * and the join-request dialog. That edit row relaunches this same activity with a copy of the
 * intent plus key_edit. The edit fragment and the dialog both receive only the group id.
 */
package com.norvino.voicegroup.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.norvino.voicegroup.R
import com.norvino.voicegroup.bean.GroupInfoEntity
import com.norvino.voicegroup.detail.GroupEditFragment
import com.norvino.voicegroup.role.RoleUtils
import com.norvino.voicegroup.setting.view.GroupRequestDialog

/** A group's settings (or, with key_edit, its profile's edit page): an admin edits the group's profile and sets how it takes join requests. */
class GroupSettingActivity : FragmentActivity() {
    companion object {
        /**
         * The group info must be serializable, since the settings page reads it back with
         * getSerializableExtra.
         */
        fun start(context: Context, groupId: String, level: Int, groupInfo: GroupInfoEntity?) {
            context.startActivity(Intent(context, GroupSettingActivity::class.java).putExtra("key_group_id", groupId)
                .putExtra("key_level", level).putExtra("key_group_info", groupInfo))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment and the dialog both read their group from this key.
        val args = Bundle().apply { putString("key_group_id", intent.getStringExtra("key_group_id")) }
        if (intent.getBooleanExtra("key_edit", false)) {
            // The edit fragment fills the content view, and returning here skips building the
            // settings page.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, GroupEditFragment().apply { arguments = args }).commit()
            return
        }
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A missing group info leaves the title blank.
        page.addView(TextView(this).apply { text = (intent.getSerializableExtra("key_group_info") as? GroupInfoEntity)?.name })
        // A missing level reads as 0, which is below ADMIN, so only the title is shown.
        if (RoleUtils.isAdmin(intent.getIntExtra("key_level", 0))) {
            page.addView(TextView(this).apply {
                setText(R.string.groupchat_edit_info)
                // Copying the current intent keeps its group id, level and info for the edit page.
                setOnClickListener { startActivity(Intent(intent).putExtra("key_edit", true)) }
            })
            page.addView(TextView(this).apply {
                setText(R.string.groupchat_apply_setting)
                setOnClickListener { GroupRequestDialog().apply { arguments = args }.show(this@GroupSettingActivity) }
            })
        }
        setContentView(page)
    }
}
