package com.dorvarex.girgir.im.data.entity.info

/** An invite to the family group [groupId] from [groupInviterUid]. */
class GroupChatMsgInfo(var groupId: Long = 0, var groupInviterUid: Long = 0)
