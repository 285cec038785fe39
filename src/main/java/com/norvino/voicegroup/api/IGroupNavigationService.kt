package com.norvino.voicegroup.api

import android.content.Context

/** Opens the voice group pages. */
interface IGroupNavigationService {
    /** The detail page of group [groupId], to which [inviterUid] invited the user. */
    fun toGroupDetailActivity(context: Context, groupId: Long, inviterUid: Long)
}
