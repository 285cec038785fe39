/*
 * Turns the host app's numeric group ids into the string ids the group pages read, then starts the
 * matching page.
 */
package com.norvino.voicegroup.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.norvino.voicegroup.api.IGroupNavigationService
import com.norvino.voicegroup.apply.ApplyManagerActivity
import com.norvino.voicegroup.chat.GroupChatActivity
import com.norvino.voicegroup.detail.GroupDetailActivity
import com.norvino.voicegroup.squaregroup.SquareActivity

/** Opens the voice group pages for the host app (group invites, the chat tab's group rows). */
class GroupNavigationService : IGroupNavigationService {
    override fun toGroupDetailActivity(context: Context, groupId: Long, inviterUid: Long) {
        // The inviter uid is passed on unchanged to the detail page.
        GroupDetailActivity.start(context, groupId.toString(), inviterUid)
    }

    override fun toSquareActivity(context: Context) = start(context, SquareActivity::class.java)

    override fun openGroupChat(activity: Activity, groupId: Long) {
        // Sets key_group_id, the extra GroupChatActivity reads to find its group.
        activity.startActivity(Intent(activity, GroupChatActivity::class.java).putExtra("key_group_id", groupId.toString()))
    }

    override fun toApplyManagerActivity(activity: Activity) = start(activity, ApplyManagerActivity::class.java)

    /**
     * Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
     * Activity, such as the application; an Activity context gets no extra flag.
     */
    private fun start(context: Context, page: Class<*>) {
        context.startActivity(Intent(context, page).addFlags(if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
