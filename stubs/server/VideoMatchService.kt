// Stand-in for the app's backend (not available): the videoMatch service — quick video matching.
// The users waiting to be matched are the "matchWaiting" rows; a start pairs the caller with the
// first waiting user of the other gender: the female side gets an invite (matchSuccessUnicast, kept
// in "matchInvites" until taken or dropped) and stays waiting, the male side is paired at once
// (matchStateUnicast with the matched uid) and leaves. With nobody to pair, the caller waits, for
// MATCH_TIMEOUT_SECONDS at most (then matchTimeoutUnicast tells it so and it leaves). A user in a call
// ("links" rows) or with an open invite is not paired; an invite is open for its timeout. Timeouts run
// on the main looper's clock.
package server

import android.os.Handler
import android.os.Looper
import com.girgir.proto.liveplay.nano.VideoMatch
import com.girgir.proto.nano.GirgirUser
import org.json.JSONObject

object VideoMatchService : Server.Service("videoMatch") {
    private const val MALE = 1
    const val MATCH_TIMEOUT_SECONDS = 60
    private const val INVITE_TIMEOUT_SECONDS = 15
    private var lastInviteId = 100
    private val clock by lazy { Handler(Looper.getMainLooper()) }

    private val waiting get() = Server.state.table("matchWaiting")
    private val invites get() = Server.state.table("matchInvites")

    init {
        on("startMatch") { call ->
            val uid = call.loggedIn()
            val me = Server.state.user(uid) ?: throw Server.Failure(Server.NOT_FOUND, "no user $uid")
            val peer = waiting.map { it.optLong("uid") }.mapNotNull { Server.state.user(it) }.takeIf { free(uid) }
                ?.firstOrNull { it.optLong("uid") != uid && it.optInt("gender") != me.optInt("gender") && free(it.optLong("uid")) }
            if (peer == null) {
                waiting.removeAll { it.optLong("uid") == uid }
                val row = JSONObject().put("uid", uid).also { waiting.add(it) }
                expire("matchWaiting", row, MATCH_TIMEOUT_SECONDS) {
                    Server.unicast(uid, name, "matchTimeoutUnicast", "匹配超时，请稍后再试".toByteArray())
                    push(uid, 0L)
                }
                push(uid, 0L)
            } else {
                val (male, female) = if (me.optInt("gender") == MALE) me to peer else peer to me
                pair(male, female)
            }
            VideoMatch.StartMatchResp().apply { result = 0 }
        }
        on("cancelMatch") { call ->
            val uid = call.loggedIn()
            waiting.removeAll { it.optLong("uid") == uid }
            push(uid, 0L)
            VideoMatch.CancelMatchResp().apply { result = 0 }
        }
        on("queryIndexState") { call -> state(call.loggedIn(), 0L) }
        // The invited user takes the invite: the answer names the user the call is with.
        on("pickupMatch") { call ->
            val invite = takeInvite(call)
            VideoMatch.PickupMatchResp().apply { uid = invite.optLong("peer") }
        }
        on("discardMatch") { call ->
            takeInvite(call)
            VideoMatch.DiscardMatchResp().apply { result = 0 }
        }
        on("getMatchAvatars") { call ->
            val gender = Server.state.user(call.loggedIn())?.optInt("gender")
            VideoMatch.GetMatchAvatarsResp().apply {
                users = Server.state.table("users").filter { it.optInt("gender") != gender }
                    .map { GirgirUser.RecommendUserInfo().apply { userInfo = GirgirUserService.userInfo(it) } }.toTypedArray()
            }
        }
    }

    private fun pair(male: JSONObject, female: JSONObject) {
        val maleUid = male.optLong("uid")
        val femaleUid = female.optLong("uid")
        waiting.removeAll { it.optLong("uid") == maleUid }
        val inviteId = maxOf(lastInviteId, invites.maxOfOrNull { it.optInt("inviteId") } ?: 0) + 1
        lastInviteId = inviteId
        val invite = JSONObject().put("inviteId", inviteId).put("uid", femaleUid).put("peer", maleUid)
        invites.add(invite)
        expire("matchInvites", invite, INVITE_TIMEOUT_SECONDS)
        push(maleUid, femaleUid)
        Server.unicast(femaleUid, name, "matchSuccessUnicast", VideoMatch.MatchSuccessUnicast().apply {
            this.inviteId = inviteId
            user = GirgirUserService.userInfo(male)
            title = "${male.optString("nickName")} 想和你视频"
            content = "快速匹配邀请"
            timeout = INVITE_TIMEOUT_SECONDS
        })
    }

    /** Whether [uid] may be paired: in no call and with no open invite. */
    private fun free(uid: Long) = VideoChatService.live(uid) == null && invites.none { it.optLong("uid") == uid || it.optLong("peer") == uid }

    /** Takes [row] out of [table] after [seconds] unless it went before, then runs [then]. */
    private fun expire(table: String, row: JSONObject, seconds: Int, then: () -> Unit = {}) = clock.postDelayed({
        synchronized(Server) { if (Server.state.table(table).remove(row)) then() }
    }, seconds * 1000L)

    private fun takeInvite(call: Server.Call): JSONObject {
        val uid = call.loggedIn()
        val inviteId = call.decode(VideoMatch.PickupMatchReq()).inviteId
        val invite = invites.firstOrNull { it.optInt("inviteId") == inviteId && it.optLong("uid") == uid }
            ?: throw Server.Failure(Server.NOT_FOUND, "no invite $inviteId")
        invites.remove(invite)
        return invite
    }

    private fun state(uid: Long, matchedUid: Long) = VideoMatch.QueryIndexStateResp().apply {
        val on = waiting.any { it.optLong("uid") == uid }
        selfInfo = VideoMatch.MatchUserInfo().apply {
            this.uid = uid
            this.matchedUid = matchedUid
            autoMatchState = VideoMatch.AutoMatchState().apply {
                status = if (on) VideoMatch.QUERY_INDEX_STATE_ON else VideoMatch.QUERY_INDEX_STATE_OFF
            }
        }
    }

    private fun push(uid: Long, matchedUid: Long) {
        Server.unicast(uid, name, "matchStateUnicast", state(uid, matchedUid))
    }
}
