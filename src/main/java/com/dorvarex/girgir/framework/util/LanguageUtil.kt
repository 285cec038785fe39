package com.dorvarex.girgir.framework.util

import tv.athena.util.uf973_2

object LanguageUtil {
    /** The device's language, as page URLs take it. */
    @JvmStatic
    fun getLanguage(): String = uf973_2.卵()
}
