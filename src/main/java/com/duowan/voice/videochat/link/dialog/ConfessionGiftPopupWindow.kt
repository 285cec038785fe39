/*
 * Shows the gifts as tappable text rows in a vertical list inside a popup. setData rebuilds the
 * rows. Each row's tap passes its gift to whatever handler setGiftSendHandler last stored.
 */
package com.duowan.voice.videochat.link.dialog

import android.content.Context
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.girgir.proto.nano.GirgirUser
import com.lorranex.turnover.gift.bean.GiftInfo

/** The confession gifts to send to the peer, one line each; a tap hands the gift to the send handler. */
class ConfessionGiftPopupWindow(private val context: Context) : PopupWindow(context) {
    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var sendHandler: ((GiftInfo) -> Unit)? = null

    init {
        contentView = list
        isOutsideTouchable = true
    }

    fun setData(gifts: List<GiftInfo>, user: GirgirUser.UserInfo?, channelId: Int) {
        // The old rows are cleared first, so each call replaces the list instead of adding to it.
        // An empty list leaves the popup empty.
        list.removeAllViews()
        gifts.forEach { gift ->
            list.addView(TextView(context).apply {
                text = gift.name
                // The handler is read at tap time, so one set after setData still applies. With no
                // handler set, a tap does nothing.
                setOnClickListener { sendHandler?.invoke(gift) }
            })
        }
    }

    fun setGiftSendHandler(handler: (GiftInfo) -> Unit) {
        sendHandler = handler
    }
}
