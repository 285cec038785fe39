package com.dorvarex.girgir.im.ui.chat

import android.content.Context
import com.dorvarex.girgir.framework.widget.adapters.LinearLayoutManagerWrapper

/** The message list's layout, kept by the chat page [fragment]. */
class ChatLayoutManager(val fragment: ChatFragment, context: Context) : LinearLayoutManagerWrapper(context)
