package appconfig

import android.os.SystemClock
import log.Logger
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's DNS for HTTP: names are resolved by the system resolver; once [start]ed, each answer
 * is kept for [TTL_MS] and given again from there.
 */
object HttpDnsResolver {
    private const val TAG = "HttpDnsResolver"
    const val TTL_MS = 60_000L

    private class Entry(val addresses: List<InetAddress>, val time: Long)

    private val cache = ConcurrentHashMap<String, Entry>()

    @Volatile
    var started = false
        private set

    @JvmStatic
    fun start() {
        started = true
        Logger.info(TAG, "started")
    }

    @JvmStatic
    fun lookup(hostname: String?): MutableList<InetAddress> {
        val host = hostname ?: throw UnknownHostException("hostname == null")
        if (!started) return Dns.SYSTEM.lookup(host)
        val now = SystemClock.elapsedRealtime()
        cache[host]?.takeIf { now - it.time < TTL_MS }?.let { return it.addresses.toMutableList() }
        val addresses = Dns.SYSTEM.lookup(host)
        cache[host] = Entry(addresses, now)
        return addresses.toMutableList()
    }
}
