package com.norvino.voicegroup.api

import android.app.Activity
import android.content.Context

/** Opens the voice group pages. */
interface IGroupNavigationService {
    /** The detail page of group [groupId], to which [inviterUid] invited the user. */
    fun toGroupDetailActivity(context: Context, groupId: Long, inviterUid: Long)

    /** The group square. */
    fun toSquareActivity(context: Context)

    /** The group chat of [groupId]. */
    fun openGroupChat(activity: Activity, groupId: Long)

    /** The page of applications to join the user's groups. */
    fun toApplyManagerActivity(activity: Activity)
}
