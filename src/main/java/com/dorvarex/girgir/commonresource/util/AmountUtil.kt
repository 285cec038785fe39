package com.dorvarex.girgir.commonresource.util

/** Amounts as the panels show them: up to 9999 as they are, then in 万 with one decimal (12345 → 1.2万). */
object AmountUtil {
    @JvmStatic
    fun format(amount: Long): String =
        if (amount < 10000) amount.toString() else "%.1f万".format(amount / 1000 / 10.0)
}
