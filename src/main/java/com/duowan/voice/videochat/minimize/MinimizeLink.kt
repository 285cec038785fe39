package com.duowan.voice.videochat.minimize

import com.duowan.voice.videochat.link.ILinkDS
import com.duowan.voice.videochat.link.LinkDataSource

/** The float window ends the call through the link by its Kotlin parameter names ([fromAnchor] is the link's finishChatActivity). */
internal fun ILinkDS.stopChat(fromAnchor: Boolean? = null, delayFinish: Boolean = false) =
    (this as? LinkDataSource)?.stopChat(fromAnchor, delayFinish)
