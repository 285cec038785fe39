// Stand-in for the app's web servers and HTTP APIs (not available): one HTTP server on 127.0.0.1,
// at a port the OS picks, started on first use. A feature registers the paths it serves with [on];
// each handler computes its answer from the request and the server's state (Server.state). The
// app's HTTP callers reach it through the setting (system property) their feature names.
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object HttpStub {
    class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray)

    class Response(val status: Int, val body: ByteArray, val contentType: String = "application/json")

    private val handlers = LinkedHashMap<String, (Request) -> Response>()

    /** Serves every path that starts with [prefix] (the longest prefix wins). */
    @Synchronized
    fun on(prefix: String, handler: (Request) -> Response) {
        handlers[prefix] = handler
    }

    /** The base URL, e.g. http://127.0.0.1:40123. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.use {
                val uri = it.requestURI
                val request = Request(
                    it.requestMethod, uri.path, form(uri.rawQuery.orEmpty()),
                    it.requestHeaders.mapValues { (_, values) -> values.joinToString(",") }.mapKeys { (key, _) -> key.lowercase() },
                    it.requestBody.readBytes()
                )
                val handler = synchronized(this) {
                    handlers.entries.filter { (prefix, _) -> request.path.startsWith(prefix) }.maxByOrNull { (prefix, _) -> prefix.length }?.value
                }
                val response = try {
                    handler?.invoke(request) ?: Response(404, "no handler for ${request.path}".toByteArray(), "text/plain")
                } catch (e: Server.Failure) {
                    Response(e.code, e.message.orEmpty().toByteArray(), "text/plain")
                }
                it.responseHeaders.add("Content-Type", response.contentType)
                it.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
                if (response.body.isNotEmpty()) it.responseBody.write(response.body)
            }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }

    /** The fields of a query string or a form body. */
    fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
}
