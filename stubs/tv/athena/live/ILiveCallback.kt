// Stand-in for the live SDK (not available): the answer callback of its requests.
package tv.athena.live

interface ILiveCallback<T> {
    fun onDataLoaded(result: T)

    fun onDataNotAvailable(errno: Int, desc: String)
}
