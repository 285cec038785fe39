// Stand-in for the Athena util SDK (not available): the device language.
package tv.athena.util

import java.util.Locale

object uf973_2 {
    /** The device language, e.g. "zh". */
    @JvmStatic
    fun 卵(): String = Locale.getDefault().language
}
