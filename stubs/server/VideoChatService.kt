// Stand-in for the app's backend (not available): the videoChat service — the signalling of 1v1 calls.
// Each call is a "links" row (sid, caller, callee, businessType, state ringing/living/ended); every step
// is answered to its sender and pushed to the other side: invite → inviteUnicast to the callee, accept →
// acceptUnicast, refuse → refuseUnicast, cancel → cancelUnicast, hangup → hangupUnicast (with who ended it).
// A callee whose users row has "unlockPrice" locks their video: the invite's answer says so, and the caller's
// unlock spends that many coins (refused with 1001 when short) and is pushed as unlockUnicast.
package server

import com.girgir.proto.nano.VideoChat
import org.json.JSONObject

object VideoChatService : Server.Service("videoChat") {
    const val BUSY = 409
    private const val VIDEO = 2

    private val links get() = Server.state.table("links")

    init {
        on("invite") { call ->
            val uid = call.loggedIn()
            val req = call.decode(VideoChat.LinkReq())
            Server.state.user(req.targetUid) ?: throw Server.Failure(Server.NOT_FOUND, "no user ${req.targetUid}")
            if (live(uid) != null || live(req.targetUid) != null) throw Server.Failure(BUSY, "对方正在通话中")
            val sid = (links.maxOfOrNull { it.optLong("sid") } ?: 80000L) + 1
            links.add(JSONObject().put("sid", sid).put("caller", uid).put("callee", req.targetUid)
                .put("businessType", req.businessType).put("state", "ringing"))
            push(req.targetUid, "inviteUnicast", uid, sid, req.businessType, 0)
            val price = Server.state.user(req.targetUid)!!.optLong("unlockPrice")
            VideoChat.LinkResp().apply {
                this.sid = sid
                if (price > 0 && req.businessType == VIDEO) unlockMessage = "对方开启了视频锁，解锁需 $price 钻石"
            }
        }
        on("accept") { call -> step(call, "callee", "ringing", "living", "acceptUnicast") }
        on("refuse") { call -> step(call, "callee", "ringing", "ended", "refuseUnicast") }
        on("cancel") { call -> step(call, "caller", "ringing", "ended", "cancelUnicast") }
        on("hangup") { call -> step(call, null, null, "ended", "hangupUnicast") }
        on("unlock") { call ->
            val uid = call.loggedIn()
            val req = call.decode(VideoChat.LinkReq())
            val link = live(uid)?.takeIf { it.optLong("caller") == uid && it.optLong("callee") == req.targetUid }
                ?: throw Server.Failure(Server.NOT_FOUND, "no call with ${req.targetUid}")
            TurnoverService.changeMoney(uid, TurnoverService.COINS, -Server.state.user(req.targetUid)!!.optLong("unlockPrice"))
            link.put("unlocked", true)
            push(req.targetUid, "unlockUnicast", uid, link.optLong("sid"), link.optInt("businessType"), 0)
            VideoChat.LinkResp().apply { sid = link.optLong("sid") }
        }
    }

    fun live(uid: Long) = links.firstOrNull {
        it.optString("state") != "ended" && (it.optLong("caller") == uid || it.optLong("callee") == uid)
    }

    /** Moves the sender's call (by sid, else with target_uid) from [from] to [to] and tells the peer; a call already ended is left. */
    private fun step(call: Server.Call, role: String?, from: String?, to: String, push: String): VideoChat.LinkResp {
        val uid = call.loggedIn()
        val req = call.decode(VideoChat.LinkReq())
        val link = links.lastOrNull {
            (it.optLong("sid") == req.sid || req.sid == 0L && it.optString("state") != "ended" &&
                (it.optLong("caller") + it.optLong("callee")) == uid + req.targetUid) &&
                (role?.let { r -> it.optLong(r) == uid } ?: (it.optLong("caller") == uid || it.optLong("callee") == uid))
        } ?: throw Server.Failure(Server.NOT_FOUND, "no call ${req.sid}")
        val state = link.optString("state")
        if (state == "ended" || from != null && state != from) return VideoChat.LinkResp().apply { code = 1; sid = link.optLong("sid") }
        link.put("state", to)
        val peer = if (link.optLong("caller") == uid) link.optLong("callee") else link.optLong("caller")
        push(peer, push, uid, link.optLong("sid"), link.optInt("businessType"), req.endLinkType)
        return VideoChat.LinkResp().apply { sid = link.optLong("sid") }
    }

    private fun push(uid: Long, function: String, fromUid: Long, sid: Long, businessType: Int, endLinkType: Int) =
        Server.unicast(uid, name, function, VideoChat.LinkUnicast().apply {
            this.fromUid = fromUid; this.sid = sid; this.businessType = businessType; this.endLinkType = endLinkType
        })
}
