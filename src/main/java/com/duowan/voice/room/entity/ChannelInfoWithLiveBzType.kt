package com.duowan.voice.room.entity

import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom

/** The anchor's channel with its last live (its liveBzType picks the prepare page's tab). */
data class ChannelInfoWithLiveBzType(val info: Lpfm2ClientLiveroom.LiveInfo?)
