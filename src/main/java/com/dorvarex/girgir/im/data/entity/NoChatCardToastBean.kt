package com.dorvarex.girgir.im.data.entity

/** 没有聊天卡时的提示：按钮文字和购买卡的商品 id、价格 */
class NoChatCardToastBean(var buttonToast: String = "", var productId: Long = 0, var price: Long = 0)
