// Stand-in for the Athena util SDK (not available): formats a time in milliseconds.
package tv.athena.util.common

import java.text.DateFormat
import java.util.Date

object TimeUtils {
    @JvmStatic
    fun format(millis: Long, format: DateFormat): String = format.format(Date(millis))
}
