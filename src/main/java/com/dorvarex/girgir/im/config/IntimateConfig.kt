package com.dorvarex.girgir.im.config

/** App config INTIMACY: whether the gift panel offers the gift invite, to everyone and to male users. */
class IntimateConfig {
    var giftInviteOpen: Boolean? = null
    var maleGiftInviteOpen: Boolean? = null
}
