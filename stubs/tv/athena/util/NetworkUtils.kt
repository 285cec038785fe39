// Stand-in for the Athena util SDK (not available): the network state, from the ConnectivityManager.
package tv.athena.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    @Suppress("DEPRECATION")
    private fun active(context: Context?) =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo

    /** Whether a network is connected. */
    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean = active(context)?.isConnected == true

    /** Whether a network is connected (the SDK's obfuscated name). */
    @JvmStatic
    fun 易(context: Context?): Boolean = isNetworkAvailable(context)

    @JvmStatic
    fun ﯠ(context: Context?): Boolean = isNetworkAvailable(context)

    /** Whether the connected network is Wi-Fi. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun ﷶ(context: Context?): Boolean = active(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true
}
