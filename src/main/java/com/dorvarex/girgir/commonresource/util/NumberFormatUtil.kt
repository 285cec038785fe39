package com.dorvarex.girgir.commonresource.util

/** Numbers as the pages show them: from 10000 on in 万 with one decimal (12345 → 1.2万). */
object NumberFormatUtil {
    @JvmStatic
    fun format(value: Long): String = if (value < 10000) value.toString() else String.format("%.1f万", value / 10000.0)
}
