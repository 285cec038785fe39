// Stand-in for the Athena HTTP SDK (not available): builds an OkHttp client from its config. The
// interceptors see each request through IRequest and may rewrite its URL and headers; with a
// matrix return code set, each answer's status is reported to the Hiido stand-in.
package tv.athena.http

import com.yy.hiidostatis.api.HiidoSDK
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.athena.http.api.IDns
import tv.athena.http.api.IHttpService
import tv.athena.http.api.IRequest
import tv.athena.http.api.IRequestInterceptor
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier

class HttpService : IHttpService {

    /** The client built by the last config().apply(). */
    @Volatile
    var client: OkHttpClient = OkHttpClient()
        private set

    override fun config(): IHttpService.IHttpConfig = Config()

    private inner class Config : IHttpService.IHttpConfig {
        private var verifier: HostnameVerifier? = null
        private var connectTimeOut = 0L
        private val interceptors = ArrayList<IRequestInterceptor>()
        private var returnCode = 0
        private var dns: IDns? = null

        override fun hostnameVerifier(verifier: HostnameVerifier): IHttpService.IHttpConfig {
            this.verifier = verifier
            return this
        }

        override fun connectTimeOut(millis: Long): IHttpService.IHttpConfig {
            connectTimeOut = millis
            return this
        }

        override fun addRequestInterceptor(interceptor: IRequestInterceptor): IHttpService.IHttpConfig {
            interceptors.add(interceptor)
            return this
        }

        override fun reportMatrixReturnCode(code: Int): IHttpService.IHttpConfig {
            returnCode = code
            return this
        }

        override fun dns(dns: IDns): IHttpService.IHttpConfig {
            this.dns = dns
            return this
        }

        override fun apply() {
            val builder = OkHttpClient.Builder()
            verifier?.let { builder.hostnameVerifier(it) }
            if (connectTimeOut > 0) builder.connectTimeout(connectTimeOut, TimeUnit.MILLISECONDS)
            dns?.let { d -> builder.dns { host -> d.lookup(host) ?: throw UnknownHostException(host) } }
            val interceptors = interceptors.toList()
            val returnCode = returnCode
            builder.addInterceptor { chain ->
                val request = RequestView(chain.request())
                if (!interceptors.all { it.intercept(request) }) throw IOException("request stopped: ${request.getUrl()}")
                val start = System.currentTimeMillis()
                val response = chain.proceed(request.build())
                if (returnCode != 0) {
                    HiidoSDK.instance().reportReturnCode(returnCode, response.request().url().encodedPath(),
                        System.currentTimeMillis() - start, response.code().toString())
                }
                response
            }
            client = builder.build()
        }
    }

    private class RequestView(private val request: Request) : IRequest<Request> {
        private var url: String? = request.url().toString()
        private val headers = LinkedHashMap<String, String>().apply {
            request.headers().names().forEach { put(it, request.header(it)!!) }
        }

        override fun getUrl() = url
        override fun setUrl(url: String) {
            this.url = url
        }
        override fun addHeaders(headers: Map<String, String>) = this.headers.putAll(headers)
        override fun getHeaders(): Map<String, String> = headers

        fun build(): Request = request.newBuilder()
            .url(HttpUrl.parse(url ?: "") ?: throw IOException("bad url: $url"))
            .headers(Headers.of(headers))
            .build()
    }
}
