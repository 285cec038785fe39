// Stand-in for the app update server (not reachable here): an HTTP server on 127.0.0.1, at a port
// the OS picks, seeded from releases.json beside this file. It answers the version check (the
// newest release when it is newer than the asker's version, with the bsdiff patch from the
// asker's version when it has that release too) and serves each release's APK and the patches.
package updateserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.sigpipe.jbsdiff.Diff
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

object UpdateServer {
    class Release(val ver: String, var md5: String, val apk: ByteArray, val ruleId: Long, var force: Boolean, var silent: Boolean, val content: String)

    private var server: HttpServer? = null
    private var appId = ""

    /** The base URL, set by [start]. */
    var url = ""
        private set

    var releases: List<Release> = emptyList()
        private set

    /** The paths asked for since the last [start], in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** Starts the server once and (re)loads its releases from [data]; returns the base URL. */
    @Synchronized
    fun start(data: File = File("stubs/updateserver/releases.json")): String {
        val json = JSONObject(data.readText())
        val list = json.getJSONArray("releases")
        appId = json.getString("appid")
        releases = (0 until list.length()).map { list.getJSONObject(it) }.map {
            Release(it.getString("ver"), it.getString("md5"), it.getString("apk").toByteArray(), it.optLong("ruleId"),
                it.optBoolean("force"), it.optBoolean("silent"), it.optString("content"))
        }
        requests.clear()
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { exchange ->
                    try {
                        answer(exchange)
                    } finally {
                        exchange.close()
                    }
                }
                start()
            }
            url = "http://127.0.0.1:${server!!.address.port}"
        }
        return url
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(path)
        val body = when {
            path == "/upgrade/$appId/check" -> check(form(exchange.requestBody.readBytes().decodeToString())).toByteArray()
            path.startsWith("/apk/") -> releases.firstOrNull { path == "/apk/${it.ver}.apk" }?.apk
            else -> releases.flatMap { from -> releases.map { from to it } }
                .firstOrNull { (from, to) -> path == "/patch/${from.ver}-${to.ver}.patch" }?.let { (from, to) -> patch(from, to) }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun check(params: Map<String, String>): String {
        val asker = params["sourceVersion"].orEmpty()
        val latest = releases.maxWithOrNull { a, b -> compare(a.ver, b.ver) }
        if (latest == null || compare(latest.ver, asker) <= 0) return JSONObject().put("code", 0).put("result", JSONObject.NULL).toString()
        val result = JSONObject().put("ver", latest.ver).put("md5", latest.md5).put("url", "$url/apk/${latest.ver}.apk")
            .put("content", latest.content).put("ruleId", latest.ruleId).put("force", latest.force).put("silent", latest.silent)
        releases.firstOrNull { it.ver == asker }?.let { from ->
            result.put("sourceVer", from.ver).put("sourceMd5", from.md5)
                .put("patchUrl", "$url/patch/${from.ver}-${latest.ver}.patch").put("patchMd5", md5(patch(from, latest)))
        }
        return JSONObject().put("code", 0).put("result", result).toString()
    }

    private fun patch(from: Release, to: Release): ByteArray = ByteArrayOutputStream().also { Diff.diff(from.apk, to.apk, it) }.toByteArray()

    private fun form(body: String): Map<String, String> = body.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    /** Compares dotted versions part by part as numbers ("3.10.0" > "3.9.1"); "" is the oldest. */
    private fun compare(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
