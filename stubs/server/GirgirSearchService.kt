// Stand-in for the app's backend (not available): the girgirSearch service — the users of the
// "users" table whose nick name holds the keyword, 20 a page.
package server

import com.girgir.proto.nano.GirgirSearch

object GirgirSearchService : Server.Service("girgirSearch") {
    private const val PAGE = 20

    init {
        on("searchUsers") { call ->
            call.loggedIn()
            val req = call.decode(GirgirSearch.SearchUsersReq())
            GirgirSearch.SearchUsersResp().apply {
                users = Server.state.table("users").filter { it.optString("nickName").contains(req.keyword, ignoreCase = true) }
                    .drop(PAGE * req.page).take(PAGE).map {
                        GirgirSearch.SearchUserInfo().apply {
                            userInfo = GirgirSearch.SearchUserBase().apply { uid = it.optLong("uid"); nick = it.optString("nickName") }
                        }
                    }.toTypedArray()
            }
        }
    }
}
