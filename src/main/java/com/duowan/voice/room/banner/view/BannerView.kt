/*
 * Inflates the room banner layout into this frame on construction and returns its activity banner
 * child on request.
 */
package com.duowan.voice.room.banner.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.duowan.voice.videochat.R

class BannerView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    FrameLayout(context, attributeSet) {
    init {
        LayoutInflater.from(context).inflate(R.layout.layout_room_banner, this)
    }

    /**
     * Throws if the inflated layout lacks an ab_banner view.
     */
    fun getABBannerView() = findViewById<ActivityBannerView>(R.id.ab_banner)!!
}
