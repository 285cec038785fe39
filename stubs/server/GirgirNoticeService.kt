// Stand-in for the app's backend (not available): the girgirNotice service — the caller's old
// friends who came back online, from the "oldFriendLogins" rows ({uid, friendUid}); each is
// told once.
package server

import com.girgir.proto.nano.GirgirNotice

object GirgirNoticeService : Server.Service("girgirNotice") {
    init {
        on("queryOldUserLoginNotice") { call ->
            val uid = call.loggedIn()
            val rows = Server.state.table("oldFriendLogins")
            val mine = rows.filter { it.optLong("uid") == uid }
            rows.removeAll(mine)
            GirgirNotice.OldFriendLoginNoticeResp().apply {
                oldFriendList = mine.map { it.optLong("friendUid") }
                    .filter { Server.state.user(it)?.optBoolean("cancelled") == false }.toLongArray()
            }
        }
    }
}
