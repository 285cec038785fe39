package com.dorvarex.girgir.home.api

import com.girgir.proto.nano.GirgirNotice

/** Which confession gift messages a page leaves off its confession bar. */
interface ConfessionGiftDataFilter {
    fun drop(data: GirgirNotice.ConfessionGiftMessage): Boolean
}
