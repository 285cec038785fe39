package com.duowan.voice.videochat.link.view

import android.content.Context
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.VideoChatFrom

/** The call screen's view; [isReject] (the caller) has no accept button. */
class ChatView(
    context: Context,
    businessType: BusinessType,
    isReject: Boolean,
    val targetUid: Long,
    val isSourceFlagSet: Boolean,
    val from: VideoChatFrom
) : AbstractChatView(context, businessType, isReject)
