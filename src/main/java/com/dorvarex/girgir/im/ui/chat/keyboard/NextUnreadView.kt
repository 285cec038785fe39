package com.dorvarex.girgir.im.ui.chat.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** The “next unread chat” button, or the unreceived gift of [UnReadGiftData]. */
class NextUnreadView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    interface OnChatClickListener {
        fun onNextMsgClick()
        fun onGiftMsgClick(msgId: Long)
    }

    class UnReadGiftData(val uid: Long, val avatarUrl: String)

    private var listener: OnChatClickListener? = null
    var unreadUids: List<Long> = emptyList()
        private set
    private var gift: UnReadGiftData? = null

    init {
        setOnClickListener { if (gift != null) listener?.onGiftMsgClick(gift!!.uid) else listener?.onNextMsgClick() }
    }

    fun setListener(listener: OnChatClickListener?) {
        this.listener = listener
    }

    /** Shown while other chats have unread messages. */
    fun setUnreadList(uids: List<Long>) {
        unreadUids = uids
        visibility = if (uids.isEmpty() && gift == null) View.GONE else View.VISIBLE
    }

    fun setUnreadGiftMsgData(data: UnReadGiftData) {
        gift = data
        visibility = View.VISIBLE
    }
}
