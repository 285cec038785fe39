// Stand-in for the effect server's AR sticker list and the CDN of sticker packs (not available): a
// local HTTP server on 127.0.0.1. GET /sticker/list answers the JSON list the app reads
// (VideoEffectDataImpl: id, name, url, md5); GET /sticker/<name>.zip answers that pack, a zip made
// from stickers.json (one entry per sticker, its pack's files and their text), read from
// stubs/effectserver/ (run from the project folder), else from the class path.
package effectserver

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object StickerCdn {
    private var server: HttpServer? = null

    private val seed: JSONArray by lazy {
        val file = File("stubs/effectserver/stickers.json")
        JSONArray(if (file.exists()) file.readText() else StickerCdn::class.java.getResource("/effectserver/stickers.json")!!.readText())
    }

    /** The pack of the named sticker, as served. */
    fun zip(name: String): ByteArray {
        val sticker = (0 until seed.length()).map { seed.getJSONObject(it) }.first { it.getString("name") == name }
        val files = sticker.getJSONObject("files")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for (file in files.keys()) {
                zip.putNextEntry(ZipEntry(file).apply { time = 0 })
                zip.write(files.getString(file).toByteArray())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** Starts the server (once) and gives the list's URL. */
    @Synchronized
    fun start(): String {
        val http = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { http ->
            http.createContext("/sticker/") { exchange ->
                val base = "http://127.0.0.1:${http.address.port}"
                val path = exchange.requestURI.path
                val body = when {
                    path == "/sticker/list" -> JSONArray((0 until seed.length()).map { seed.getJSONObject(it) }.map {
                        val name = it.getString("name")
                        JSONObject().put("id", it.getInt("id")).put("name", name).put("url", "$base/sticker/$name.zip")
                            .put("md5", MessageDigest.getInstance("MD5").digest(zip(name)).joinToString("") { b -> "%02x".format(b) })
                    }).toString().toByteArray()
                    path.endsWith(".zip") -> runCatching { zip(path.removePrefix("/sticker/").removeSuffix(".zip")) }.getOrNull()
                    else -> null
                }
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            http.start()
            server = http
        }
        return "http://127.0.0.1:${http.address.port}/sticker/list"
    }
}
