package tv.athena.service.api

/** Told when the server kicks the logged-in user off. */
interface IBindCallback {
    fun onKickOut(reason: Long, linkinfo: Int, uid: String)
}
