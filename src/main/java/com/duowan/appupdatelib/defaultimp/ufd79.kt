/*
 * Does the update library's blocking HTTP with one OkHttp client whose host lookups go through
 * GslbDns. Both post and download pass through call, which turns a status outside 2xx into an
 * IOException. So each caller handles a single failure type.
 */
package com.duowan.appupdatelib.defaultimp

import com.duowan.appupdatelib.http.dns.GslbDns
import com.duowan.appupdatelib.listener.INetWorkService
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

/** The default network service: OkHttp, resolving hosts through GslbDns. */
class ufd79 : INetWorkService {
    private val client = OkHttpClient.Builder().dns(GslbDns.getInstance()).build()

    override fun post(url: String, params: Map<String, String>): String {
        // Each map entry becomes one form field, in the map's iteration order.
        val form = FormBody.Builder().apply { params.forEach { (name, value) -> add(name, value) } }.build()
        // use closes the response once its body has been read as a string.
        return call(Request.Builder().url(url).post(form).build()).use { it.body()!!.string() }
    }

    override fun download(url: String, file: File, progress: (Long, Long) -> Unit) {
        call(Request.Builder().url(url).build()).use { response ->
            val body = response.body()!!
            // contentLength is -1 when the server sends no length, and it reaches the progress
            // callback unchanged as the total.
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        // Progress is reported after every chunk with the running count. A
                        // callback that throws, as DownloadService's cancel does, ends the loop,
                        // and use closes both streams.
                        progress(done, total)
                    }
                }
            }
        }
    }

    private fun call(request: Request): Response {
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            // The caller never receives this response, so it is closed here before the exception
            // is thrown.
            response.close()
            throw IOException("HTTP ${response.code()}: ${request.url()}")
        }
        return response
    }
}
