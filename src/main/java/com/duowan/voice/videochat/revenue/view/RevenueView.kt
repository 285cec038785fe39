package com.duowan.voice.videochat.revenue.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.LinkStatus
import com.lorranex.turnover.gift.bean.GiftInfo

/**
 * The call's revenue bar: the gift button, the intimacy with the peer, the send-gift guide and its quick
 * gift, the charge button of the paying side, and the places of the gift animations.
 */
class RevenueView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, private val isAnchor: Boolean, private val isVideo: Boolean) :
    FrameLayout(context, attrs, defStyleAttr) {
    private var sendGiftCallback: ((Long) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.video_chat_revenue_view, this, true)
        findViewById<View>(R.id.tv_revenue_charge).visibility = if (isAnchor) GONE else VISIBLE
    }

    fun setOnChargeClick(onClick: () -> Unit) = findViewById<View>(R.id.tv_revenue_charge).setOnClickListener { onClick() }

    fun setSendGiftCallback(callback: (Long) -> Unit) {
        sendGiftCallback = callback
    }

    /** The gift button shows while the call is live. */
    fun updateByLinkStatus(status: LinkStatus) {
        findViewById<View>(R.id.fl_gift_icon).visibility = if (status == LinkStatus.LIVING) VISIBLE else GONE
        if (status != LinkStatus.LIVING) findViewById<View>(R.id.tv_revenue_quick_gift).visibility = GONE
    }

    fun updateIntimacy(intimacy: Long, isLiving: Boolean) {
        findViewById<TextView>(R.id.tv_revenue_intimacy).apply {
            text = context.getString(R.string.revenue_intimacy, intimacy)
            visibility = if (isLiving) VISIBLE else GONE
        }
    }

    /** 30 s into the call: a hint to send a gift. */
    fun showSendGiftGuide() {
        findViewById<View>(R.id.tv_revenue_gift_guide).visibility = VISIBLE
    }

    /** Each whole minute: the gift button's animation. */
    fun showGiftSvga() {
        findViewById<View>(R.id.fl_gift_icon).animate().scaleX(1.2f).scaleY(1.2f).withEndAction {
            findViewById<View>(R.id.fl_gift_icon).animate().scaleX(1f).scaleY(1f)
        }
    }

    /** The guide's quick gift: one tap sends [gift]. */
    fun handleSendGiftGuideShow(gift: GiftInfo, isQuickVideoMatch: Boolean) {
        findViewById<TextView>(R.id.tv_revenue_quick_gift).apply {
            text = context.getString(R.string.revenue_quick_gift, gift.name, gift.currencyAmount)
            visibility = VISIBLE
            setOnClickListener {
                visibility = GONE
                sendGiftCallback?.invoke(gift.propsId.toLong())
            }
        }
    }
}
