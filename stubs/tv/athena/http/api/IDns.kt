// Stand-in for the Athena HTTP SDK (not available): the DNS the HTTP client resolves host names with.
package tv.athena.http.api

import java.net.InetAddress

interface IDns {
    fun lookup(hostname: String?): MutableList<InetAddress>?
}
