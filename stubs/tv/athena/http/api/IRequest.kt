// Stand-in for the Athena HTTP SDK (not available): the request an interceptor sees and may rewrite.
package tv.athena.http.api

interface IRequest<T> {
    fun getUrl(): String?
    fun setUrl(url: String)
    fun addHeaders(headers: Map<String, String>)
    fun getHeaders(): Map<String, String>
}
