package com.dorvarex.girgir.revenue.gift.giftbar

import com.dorvarex.girgir.schemalaunch.IUriService
import service.ServiceLocator

/** Opens the gift record page or a gift's description link. */
object GiftRecordOpener {
    fun open(url: String) {
        if (url.isNotEmpty()) ServiceLocator.getService(IUriService::class.java)?.handleUri(url)
    }
}
