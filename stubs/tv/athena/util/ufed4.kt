// Stand-in for the Athena util SDK (not available): the device id (Android ID).
package tv.athena.util

import android.content.Context
import android.provider.Settings

class ufed4 private constructor(private val context: Context) {

    /** The device's Android ID, or "" where the system has none. */
    fun ﴦ(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    companion object {
        @JvmStatic
        fun ﴯ(context: Context): ufed4 = ufed4(context)
    }
}
