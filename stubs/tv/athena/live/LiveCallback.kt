// Stand-in for the live SDK (not available): the callback of a request that answers only yes or no.
package tv.athena.live

interface LiveCallback {
    fun onSuccess()

    fun onFailed()
}
