// Stand-in for the Athena HTTP SDK (not available): runs on every request; false stops the request.
package tv.athena.http.api

interface IRequestInterceptor {
    fun intercept(iRequest: IRequest<*>): Boolean
}
