// Stand-in for the app's backend (not available): the findYouDynamic service over the posts rows of
// the asyncdynamic stand-in — the photos of a user's posts (each with its post's id), and whether the caller, with no post
// yet, is shown the guide to post one.
package server

import com.girgir.proto.nano.FindYouDynamic

object FindYouDynamicService : Server.Service("findYouDynamic") {
    private fun posts(uid: Long) = Server.state.table("posts").filter { it.optLong("uid") == uid }

    init {
        on("queryIfNeedDynamicToast") { call ->
            FindYouDynamic.QueryIfNeedDynamicToastResp().apply { needToast = posts(call.loggedIn()).isEmpty() }
        }
        on("getUserDynamicImages") { call ->
            val req = call.decode(FindYouDynamic.GetUserDynamicImagesReq())
            val photos = posts(req.uid).sortedByDescending { it.optLong("time") }
                .flatMap { post -> State.strings(post.optJSONArray("pics")).map { post.optLong("id") to it } }.take(req.count)
            FindYouDynamic.GetUserDynamicImagesResp().apply {
                urls = photos.map { it.second }.toTypedArray()
                ids = photos.map { it.first }.toLongArray()
            }
        }
    }
}
