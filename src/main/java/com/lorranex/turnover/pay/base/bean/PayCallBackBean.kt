package com.lorranex.turnover.pay.base.bean

/** A top-up order as the pay callback reports it. */
data class PayCallBackBean(val orderId: String = "", val amount: Long = 0L)

/** Where a top-up stands. */
enum class PurchaseStatus { ORDER_START, PAY_START, PAY_SUCCESS, PAY_FAIL }
