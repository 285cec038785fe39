// Stand-in for the Athena HTTP SDK (not available): the HTTP service and the config its client is built from.
package tv.athena.http.api

import javax.net.ssl.HostnameVerifier

interface IHttpService {
    fun config(): IHttpConfig

    interface IHttpConfig {
        fun hostnameVerifier(verifier: HostnameVerifier): IHttpConfig
        fun connectTimeOut(millis: Long): IHttpConfig
        fun addRequestInterceptor(interceptor: IRequestInterceptor): IHttpConfig
        fun reportMatrixReturnCode(code: Int): IHttpConfig
        fun dns(dns: IDns): IHttpConfig
        /** Builds the client from this config. */
        fun apply()
    }
}
