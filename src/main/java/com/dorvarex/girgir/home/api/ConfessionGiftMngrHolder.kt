package com.dorvarex.girgir.home.api

/** 持有表白礼物数据的一方；私聊页关闭时清掉 */
interface ConfessionGiftMngrHolder {
    /** 首页还没有表白礼物数据时无可清 */
    fun clearConfessionData() {}
}
