// Stand-in for the GSLB HTTP-DNS SDK (not available): resolves host names with the system
// resolver.
package com.duowan.appupdatelib.http.dns

import android.content.Context
import okhttp3.Dns
import java.net.InetAddress

class GslbDns private constructor() : Dns {
    /** The SDK starts its resolver with the app's context; the system resolver needs none. */
    fun init(context: Context) = Unit

    override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)

    companion object {
        private val instance = GslbDns()

        @JvmStatic
        fun getInstance() = instance
    }
}
