// Stand-in for the app's backend (not available): the lpfm2 live services — channels (rooms), their
// members, roles and text rights, their live, and their mic seats — over the "rooms" table. A row
// holds sid, name, ownerUid, password, notice, extend (the owner's client JSON), seats [{index, uid, mediaType, audioStatus, silenced}],
// requirement {levelType, level, title, content} (a user whose users row's levels[levelType] is below level is refused), and what
// the handlers add: members, roles {uid: [role]}, muted, blocked, live, lastLive. Roles: 255 the
// owner, 200 and 150 managers, 100 a member; a live row keeps its host's choices. A refusal is an answer whose baseResp carries its code.
// What the room's other members would see is pushed to the string group named by its sid.
package server

import com.google.protobuf.nano.MessageNano
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientCommon
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientStreammanageSimply
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientUser
import org.json.JSONArray
import org.json.JSONObject

object Lpfm2 {
    const val NO_RIGHT = 403
    const val SEAT_TAKEN = 409
    const val NOT_IN_CHANNEL = 412
    const val NEED_PASSWORD = 15016
    const val BLOCKED = 15017
    const val PUNISHED = 15053
    const val BELOW_REQUIREMENT = 100

    /** A refusal: the answer goes out with this code (and the text to show the user) in its baseResp. */
    class Refused(val code: Int, message: String, val showMessage: String = "") : Exception(message)

    /** Fills [resp] and sets its baseResp: code 0, or the code of a refusal. */
    fun <T : MessageNano> answer(resp: T, fill: (T) -> Unit): T {
        val base = try {
            fill(resp)
            Lpfm2ClientCommon.BaseResp()
        } catch (e: Refused) {
            Lpfm2ClientCommon.BaseResp().apply { code = e.code; message = e.message.orEmpty(); showMessage = e.showMessage }
        }
        resp.javaClass.getField("baseResp").set(resp, base)
        return resp
    }

    fun room(sid: Long): JSONObject = Server.state.table("rooms").firstOrNull { it.optLong("sid") == sid }
        ?: throw Refused(Server.NOT_FOUND, "no channel $sid")

    fun room(sid: String) = room(sid.toLongOrNull() ?: 0L)

    fun list(room: JSONObject, name: String): JSONArray = room.optJSONArray(name) ?: JSONArray().also { room.put(name, it) }

    fun uids(array: JSONArray) = List(array.length()) { array.getLong(it) }

    fun remove(array: JSONArray, uid: Long) {
        (array.length() - 1 downTo 0).filter { array.getLong(it) == uid }.forEach { array.remove(it) }
    }

    fun roles(room: JSONObject, uid: Long): IntArray {
        if (room.optLong("ownerUid") == uid) return intArrayOf(255)
        val roles = room.optJSONObject("roles")?.optJSONArray(uid.toString()) ?: return intArrayOf(100)
        return IntArray(roles.length()) { roles.getInt(it) }
    }

    fun requireManager(room: JSONObject, uid: Long) {
        if (roles(room, uid).none { it >= 150 }) throw Refused(NO_RIGHT, "$uid manages no channel ${room.optLong("sid")}")
    }

    fun requireMember(room: JSONObject, uid: Long) {
        if (uid !in uids(list(room, "members"))) throw Refused(NOT_IN_CHANNEL, "$uid is not in channel ${room.optLong("sid")}")
    }

    fun user(uid: Long) = Lpfm2ClientCommon.UserInfo().apply {
        this.uid = uid
        Server.state.user(uid)?.let { nickName = it.optString("nickName"); avatarUrl = it.optString("avatarUrl") }
    }

    fun seats(room: JSONObject) = list(room, "seats").let { seats -> List(seats.length()) { seats.getJSONObject(it) } }

    fun seatOf(room: JSONObject, uid: Long) = seats(room).firstOrNull { it.optLong("uid") == uid }

    /** Seats [uid] at [position], or at the first free seat when none is asked for. */
    fun takeSeat(room: JSONObject, uid: Long, position: Int?): JSONObject {
        if (seatOf(room, uid) != null) throw Refused(SEAT_TAKEN, "$uid already has a seat")
        val seat = (if (position != null) seats(room).firstOrNull { it.optInt("index") == position }
        else seats(room).firstOrNull { it.optLong("uid") == 0L }) ?: throw Refused(Server.NOT_FOUND, "no free seat")
        if (seat.optLong("uid") != 0L) throw Refused(SEAT_TAKEN, "seat ${seat.optInt("index")} is taken")
        seat.put("uid", uid).put("mediaType", Lpfm2ClientLiveroom.MT_AUD).put("audioStatus", 0)
        return seat
    }

    fun channelInfo(room: JSONObject) = Lpfm2ClientLiveroom.ChannelInfo().apply {
        sid = room.optLong("sid")
        name = room.optString("name")
        owner = user(room.optLong("ownerUid"))
        hasPassword = room.optString("password").isNotEmpty()
        onlineCount = list(room, "members").length()
        roomId = sid
    }

    /** A live row: uid, title, cover, liveBzType, mediaType, liveMode, channelType, roomType. */
    fun liveInfo(room: JSONObject, live: JSONObject?) = Lpfm2ClientLiveroom.LiveInfo().apply {
        if (live == null) return@apply
        sid = room.optLong("sid")
        uid = live.optLong("uid")
        title = live.optString("title")
        cover = live.optString("cover")
        liveBzType = live.optInt("liveBzType")
        mediaType = live.optInt("mediaType")
        liveMode = live.optInt("liveMode")
        channelType = live.optInt("channelType")
        roomType = live.optInt("roomType")
    }

    fun roomInfo(room: JSONObject) = Lpfm2ClientLiveroom.LiveRoomInfo().apply {
        channelInfo = channelInfo(room)
        baseInfo = liveInfo(room, room.optJSONObject("live")).apply { locked = room.optString("password").isNotEmpty() }
        notice = room.optString("notice")
        ownerInfo = Lpfm2ClientUser.OwnerInfo().apply { uid = room.optLong("ownerUid"); mobileClientExtend = room.optString("extend") }
        micStreamInfos = seats(room).map { seat ->
            Lpfm2ClientLiveroom.MicStreamInfo().apply {
                this.seat = Lpfm2ClientLiveroom.SeatInfo().apply { position = seat.optInt("index") }
                val uid = seat.optLong("uid")
                if (uid != 0L) user = user(uid)
                micStatus = if (uid != 0L) 1 else 0
                mediaType = seat.optInt("mediaType")
                audioStatus = seat.optInt("audioStatus")
                hadSilencedMic = seat.optInt("silenced")
            }
        }.toTypedArray()
    }

    /** Pushes [message] to the members of [room] who subscribed to its group. */
    fun push(room: JSONObject, service: String, function: String, message: MessageNano) =
        Server.broadcast(room.optLong("sid").toString(), service, function, message)

    fun pushRoomInfo(room: JSONObject) = push(room, "lpfm2LiveRoom", "liveRoomInfoBroadcast",
        Lpfm2ClientLiveroom.GetLiveRoomInfoResp().apply { baseResp = Lpfm2ClientCommon.BaseResp(); info = roomInfo(room) })

    /** [uid] leaves [room]: its seat is freed; [enter] false is pushed. */
    fun leave(room: JSONObject, uid: Long) {
        remove(list(room, "members"), uid)
        seatOf(room, uid)?.let { it.put("uid", 0); pushRoomInfo(room) }
        push(room, "lpfm2Channel", "channelUserChangedBroadcast", Lpfm2ClientChannel.ChannelUserChanged().apply {
            sid = room.optLong("sid"); user = user(uid); enter = false; onlineCount = list(room, "members").length()
        })
    }
}

object Lpfm2ChannelService : Server.Service("lpfm2Channel") {
    init {
        on("enterChannel") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientChannel.EnterChannelReq())
            Lpfm2.answer(Lpfm2ClientChannel.EnterChannelResp()) { resp ->
                val room = Lpfm2.room(req.sid)
                if (uid in Lpfm2.uids(Lpfm2.list(room, "blocked"))) resp.blockReason = "1"
                if (resp.blockReason.isNotEmpty()) throw Lpfm2.Refused(Lpfm2.BLOCKED, "kicked from ${req.sid}")
                RcsService.ban(uid, 0)?.let { throw Lpfm2.Refused(Lpfm2.PUNISHED, "$uid is banned from rooms", it.optString("content")) }
                room.optJSONObject("requirement")?.let { need ->
                    val level = Server.state.user(uid)?.optJSONObject("levels")?.optLong(need.optString("levelType")) ?: 0
                    if (level < need.optLong("level")) {
                        resp.extra = JSONObject().put("title", need.optString("title")).put("content", need.optString("content")).toString()
                        throw Lpfm2.Refused(Lpfm2.BELOW_REQUIREMENT, "$uid is below ${req.sid}'s requirement")
                    }
                }
                val password = room.optString("password")
                if (password.isNotEmpty() && password != req.password && room.optLong("ownerUid") != uid) {
                    throw Lpfm2.Refused(Lpfm2.NEED_PASSWORD, "channel ${req.sid} needs its password")
                }
                val members = Lpfm2.list(room, "members")
                if (uid !in Lpfm2.uids(members)) members.put(uid)
                resp.channelInfo = Lpfm2.channelInfo(room)
                Lpfm2.push(room, name, "channelUserChangedBroadcast", Lpfm2ClientChannel.ChannelUserChanged().apply {
                    sid = room.optLong("sid"); user = Lpfm2.user(uid); enter = true; onlineCount = members.length()
                })
            }
        }
        on("exitChannel") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientChannel.ExitChannelReq())
            Lpfm2.answer(Lpfm2ClientChannel.ExitChannelResp()) {
                val room = Lpfm2.room(req.sid)
                Lpfm2.requireMember(room, uid)
                Lpfm2.leave(room, uid)
            }
        }
        // Members in uid order after lastUid, count of them (all when count is 0).
        on("getOnlineUserList") { call ->
            val req = call.decode(Lpfm2ClientChannel.GetOnlineUserListReq())
            Lpfm2.answer(Lpfm2ClientChannel.GetOnlineUserListResp()) { resp ->
                val members = Lpfm2.uids(Lpfm2.list(Lpfm2.room(req.sessionId), "members")).sorted()
                val page = members.filter { it > req.lastUid }.let { if (req.count > 0) it.take(req.count) else it }
                resp.users = page.map(Lpfm2::user).toTypedArray()
                resp.total = members.size
            }
        }
        on("getChannelUserByRole") { call ->
            val req = call.decode(Lpfm2ClientChannel.GetChannelUserByRoleReq())
            Lpfm2.answer(Lpfm2ClientChannel.GetChannelUserByRoleResp()) { resp ->
                val room = Lpfm2.room(req.sid)
                val holders = listOf(room.optLong("ownerUid")) + (room.optJSONObject("roles")?.keys()?.asSequence()?.map { it.toLong() } ?: emptySequence())
                resp.users = holders.distinct().map { uid -> roleInfo(room, uid) }.filter { info -> info.roleId.any { it in req.roles } }.toTypedArray()
            }
        }
        // Only the owner changes roles; the owner's own role does not change.
        on("updateUserRole") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientChannel.UpdateUserRoleReq())
            Lpfm2.answer(Lpfm2ClientChannel.UpdateUserRoleResp()) {
                val room = Lpfm2.room(req.sid)
                if (room.optLong("ownerUid") != uid || req.uid == uid) throw Lpfm2.Refused(Lpfm2.NO_RIGHT, "$uid may not change ${req.uid}'s role")
                val roles = Lpfm2.roles(room, req.uid).toSet() - req.removeRoles.toSet() + req.addRoles.toSet()
                val all = room.optJSONObject("roles") ?: JSONObject().also { room.put("roles", it) }
                all.put(req.uid.toString(), JSONArray(roles.toList()))
            }
        }
        // The channels where the user holds one of roles.
        on("getMyChannelList") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientChannel.GetMyChannelListReq())
            Lpfm2.answer(Lpfm2ClientChannel.GetMyChannelListResp()) { resp ->
                resp.channels = Server.state.table("rooms").map { roleInfo(it, uid) }
                    .filter { info -> info.roleId.any { it in req.roles } }.toTypedArray()
            }
        }
        // fieldID 25 renames the channel, 26 sets its password (empty unlocks it), 27 the owner's client JSON.
        on("updateChannel") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientChannel.UpdateChannelReq())
            Lpfm2.answer(Lpfm2ClientChannel.UpdateChannelResp()) {
                val room = Lpfm2.room(req.marketSessionId)
                Lpfm2.requireManager(room, uid)
                req.infoList.filter { it.fieldID == 25 }.forEach { room.put("name", it.name) }
                req.infoList.filter { it.fieldID == 27 }.forEach { room.put("extend", it.name) }
                req.infoList.filter { it.fieldID == 26 }.forEach { if (it.name.isEmpty()) room.remove("password") else room.put("password", it.name) }
                Lpfm2.pushRoomInfo(room)
            }
        }
        on("disableUserText") { call ->
            val req = call.decode(Lpfm2ClientChannel.DisableUserTextReq())
            Lpfm2.answer(Lpfm2ClientChannel.DisableUserTextResp()) { textRight(call, req.sessionId, req.userId, true, req.notice) }
        }
        on("enableUserText") { call ->
            val req = call.decode(Lpfm2ClientChannel.EnableUserTextReq())
            Lpfm2.answer(Lpfm2ClientChannel.EnableUserTextResp()) { textRight(call, req.topSid, req.uid, false, req.notice) }
        }
        on("isUserTextDisabled") { call ->
            val req = call.decode(Lpfm2ClientChannel.IsUserTextDisabledReq())
            Lpfm2.answer(Lpfm2ClientChannel.IsUserTextDisabledResp()) { resp ->
                resp.disabled = req.uid in Lpfm2.uids(Lpfm2.list(Lpfm2.room(req.marketSessionId), "muted"))
            }
        }
        on("getTextDisabledUserInfoList") { call ->
            val req = call.decode(Lpfm2ClientChannel.GetTextDisabledUserInfoListReq())
            Lpfm2.answer(Lpfm2ClientChannel.GetTextDisabledUserInfoListResp()) { resp ->
                resp.users = Lpfm2.uids(Lpfm2.list(Lpfm2.room(req.topSid), "muted")).map(Lpfm2::user).toTypedArray()
            }
        }
        // The kicked leave the channel and may not enter it again; the owner cannot be kicked.
        on("kickUser") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientChannel.KickUserReq())
            Lpfm2.answer(Lpfm2ClientChannel.KickUserResp()) {
                val room = Lpfm2.room(req.topSid)
                Lpfm2.requireManager(room, uid)
                if (room.optLong("ownerUid") in req.uid) throw Lpfm2.Refused(Lpfm2.NO_RIGHT, "the owner cannot be kicked")
                for (target in req.uid) {
                    Lpfm2.list(room, "blocked").put(target)
                    Lpfm2.leave(room, target)
                }
            }
        }
    }

    private fun roleInfo(room: JSONObject, uid: Long) = Lpfm2ClientChannel.ChannelRoleInfo().apply {
        sid = room.optLong("sid").toString()
        user = Lpfm2.user(uid)
        roleId = Lpfm2.roles(room, uid)
    }

    private fun textRight(call: Server.Call, sid: String, targets: LongArray, disabled: Boolean, notice: String) {
        val room = Lpfm2.room(sid)
        Lpfm2.requireManager(room, call.loggedIn())
        val muted = Lpfm2.list(room, "muted")
        targets.forEach { Lpfm2.remove(muted, it); if (disabled) muted.put(it) }
        Lpfm2.push(room, name, "userTextChangedBroadcast", Lpfm2ClientChannel.UserTextChanged().apply {
            this.sid = room.optLong("sid"); uid = targets; this.disabled = disabled; this.notice = notice
        })
    }
}

object Lpfm2LivePublishService : Server.Service("lpfm2LivePublish") {
    init {
        // Only the channel's owner goes live; the live keeps the request's choices.
        on("startLive") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientLivepublish.StartLiveReq())
            Lpfm2.answer(Lpfm2ClientLivepublish.StartLiveResp()) { resp ->
                val room = Lpfm2.room(req.sid)
                if (room.optLong("ownerUid") != uid) throw Lpfm2.Refused(Lpfm2.NO_RIGHT, "$uid does not own ${req.sid}")
                val live = JSONObject().put("uid", uid).put("title", req.title).put("cover", req.uploadCoverUrl)
                    .put("liveBzType", req.liveBzType).put("mediaType", req.mediaType).put("liveMode", req.liveMode)
                    .put("channelType", req.channelType)
                room.put("live", live)
                resp.liveInfo = Lpfm2.liveInfo(room, live)
                Lpfm2.pushRoomInfo(room)
            }
        }
        on("endLive") { call ->
            val req = call.decode(Lpfm2ClientLivepublish.EndLiveReq())
            Lpfm2.answer(Lpfm2ClientLivepublish.EndLiveResp()) {
                val room = live(call, req.topSid)
                room.put("lastLive", room.remove("live"))
                Lpfm2.pushRoomInfo(room)
            }
        }
        on("updateLiveInfo") { call ->
            val req = call.decode(Lpfm2ClientLivepublish.UpdateLiveInfoReq())
            Lpfm2.answer(Lpfm2ClientLivepublish.UpdateLiveInfoResp()) { resp ->
                val room = live(call, req.topSid)
                resp.liveInfo = change(room) { live ->
                    req.liveList.forEach { if (it.title.isNotEmpty()) live.put("title", it.title); if (it.cover.isNotEmpty()) live.put("cover", it.cover) }
                }
            }
        }
        on("changeLiveRoomType") { call ->
            val req = call.decode(Lpfm2ClientLivepublish.ChangeLiveRoomTypeReq())
            Lpfm2.answer(Lpfm2ClientLivepublish.ChangeLiveRoomTypeResp()) { resp ->
                val room = live(call, req.topSid)
                resp.liveInfo = change(room) {
                    it.put("roomType", req.roomType).put("liveBzType", req.liveBzType).put("mediaType", req.mediaType)
                }
            }
        }
        on("switchLiveMode") { call ->
            val req = call.decode(Lpfm2ClientLivepublish.SwitchLiveModeReq())
            Lpfm2.answer(Lpfm2ClientLivepublish.SwitchLiveModeResp()) { change(live(call, req.topSid)) { it.put("liveMode", req.liveMode) } }
        }
        // The live of the user's own channel, or its last one (only the channel before its first).
        on("getLastLiveInfo") { call ->
            val uid = call.loggedIn()
            Lpfm2.answer(Lpfm2ClientLivepublish.GetLastLiveInfoResp()) { resp ->
                val room = Server.state.table("rooms").firstOrNull { it.optLong("ownerUid") == uid }
                    ?: throw Lpfm2.Refused(Server.NOT_FOUND, "$uid owns no channel")
                resp.liveInfo = Lpfm2.liveInfo(room, room.optJSONObject("live") ?: room.optJSONObject("lastLive") ?: JSONObject().put("uid", uid))
            }
        }
        // A user goes live in a channel of their own, with a bound phone, once certified (their row's identificationStatus 1,
        // or their face check passed); a woman once her real-person (face) check passed.
        on("checkLivePermission") { call ->
            val uid = call.loggedIn()
            Lpfm2.answer(Lpfm2ClientLivepublish.CheckLivePermissionResp()) { resp ->
                val user = Server.state.user(uid)
                val faced = GirgirFaceService.passed(uid)
                val (code, desc) = when {
                    user?.optString("phone").isNullOrEmpty() -> 102 to "开播前请先绑定手机号"
                    Server.state.table("rooms").none { it.optLong("ownerUid") == uid } -> 100 to "你还没有自己的房间"
                    user?.optInt("gender") == 0 && !faced -> 104 to "女生开播前请先完成真人认证"
                    user?.optInt("identificationStatus") != 1 && !faced -> 107 to "开播前请先完成实名认证"
                    else -> 0 to ""
                }
                resp.hasPermission = code == 0
                if (code != 0) resp.result = Lpfm2ClientLivepublish.PermissionResult().apply { extend = JSONObject().put("code", code).put("desc", desc).toString() }
            }
        }
        on("getNotice") { call ->
            val req = call.decode(Lpfm2ClientLivepublish.GetNoticeReq())
            Lpfm2.answer(Lpfm2ClientLivepublish.GetNoticeResp()) { it.notice = Lpfm2.room(req.topSid).optString("notice") }
        }
        on("setNotice") { call ->
            val req = call.decode(Lpfm2ClientLivepublish.SetNoticeReq())
            Lpfm2.answer(Lpfm2ClientLivepublish.SetNoticeResp()) {
                val room = Lpfm2.room(req.topSid)
                Lpfm2.requireManager(room, call.loggedIn())
                room.put("notice", req.notice)
                Lpfm2.pushRoomInfo(room)
            }
        }
        on("getPublicScreenNotice") { _ ->
            Lpfm2.answer(Lpfm2ClientLivepublish.GetPublicScreenNoticeResp()) {
                it.notice = Server.state.table("publicScreenNotices").lastOrNull()?.optString("text").orEmpty()
            }
        }
    }

    /** The live channel [sid], which the caller manages. */
    private fun live(call: Server.Call, sid: Long): JSONObject {
        val room = Lpfm2.room(sid)
        Lpfm2.requireManager(room, call.loggedIn())
        room.optJSONObject("live") ?: throw Lpfm2.Refused(Server.NOT_FOUND, "channel $sid is not live")
        return room
    }

    /** Changes the live's choices, pushes the room and gives the changed live. */
    private fun change(room: JSONObject, edit: (JSONObject) -> Unit): Lpfm2ClientLiveroom.LiveInfo {
        val live = room.getJSONObject("live")
        edit(live)
        Lpfm2.pushRoomInfo(room)
        return Lpfm2.liveInfo(room, live)
    }
}

object Lpfm2InterconnectService : Server.Service("lpfm2Interconnect") {
    /** Pending invitations by channel and invited uid. */
    private val invites = HashMap<Pair<Long, Long>, Lpfm2ClientInterconnect.LinkInvite>()

    init {
        // A member takes the seat screenLayout names, or the first free one.
        on("startInterconnect") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientInterconnect.StartInterconnectReq())
            Lpfm2.answer(Lpfm2ClientInterconnect.StartInterconnectResp()) { resp ->
                val room = Lpfm2.room(req.topSid)
                Lpfm2.requireMember(room, uid)
                resp.position = Lpfm2.takeSeat(room, uid, req.screenLayout.firstOrNull()).optInt("index")
                Lpfm2.pushRoomInfo(room)
            }
        }
        // Leaves targetUid's seat: one's own, or another's by a manager.
        on("closeInterconnect") { call ->
            val req = call.decode(Lpfm2ClientInterconnect.CloseInterconnectReq())
            Lpfm2.answer(Lpfm2ClientInterconnect.CloseInterconnectResp()) { seat(call, req.topSid, req.targetUid) { it.put("uid", 0) } }
        }
        // A manager invites a member to a seat, or cancels that; the member is told by unicast.
        on("inviteInterconnect") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientInterconnect.InviteInterconnectReq())
            Lpfm2.answer(Lpfm2ClientInterconnect.InviteInterconnectResp()) {
                val room = Lpfm2.room(req.topSid)
                Lpfm2.requireManager(room, uid)
                Lpfm2.requireMember(room, req.targetUid)
                val invite = Lpfm2ClientInterconnect.LinkInvite().apply {
                    inviteUser = Lpfm2ClientInterconnect.InviteUserInfo().apply { this.uid = uid; topSid = req.topSid }
                    isCancel = req.isCancel
                    bizType = req.bizType
                    mediaType = req.mediaType
                    screenLayout = req.screenLayout
                    extInfo = req.extInfo
                }
                if (req.isCancel) invites.remove(req.topSid to req.targetUid) else invites[req.topSid to req.targetUid] = invite
                Server.unicast(req.targetUid, name, "linkInviteUnicast", invite)
            }
        }
        on("getInviteInterconnect") { call ->
            val req = call.decode(Lpfm2ClientInterconnect.GetInviteInterconnectReq())
            Lpfm2.answer(Lpfm2ClientInterconnect.GetInviteInterconnectResp()) { resp ->
                resp.invite = invites[req.topSid to (if (req.uid != 0L) req.uid else call.loggedIn())]
                    ?: throw Lpfm2.Refused(Server.NOT_FOUND, "no invitation")
            }
        }
        // The invited answer their pending invitation; agreeing seats them.
        on("replyInviteInterconnect") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientInterconnect.ReplyInviteInterconnectReq())
            Lpfm2.answer(Lpfm2ClientInterconnect.ReplyInviteInterconnectResp()) {
                val invite = invites[req.topSid to uid]?.takeIf { it.inviteUser.uid == req.replyInviteBean?.uid }
                    ?: throw Lpfm2.Refused(Server.NOT_FOUND, "no invitation for $uid")
                invites.remove(req.topSid to uid)
                if (req.isAgree) {
                    val room = Lpfm2.room(req.topSid)
                    Lpfm2.takeSeat(room, uid, (req.screenLayout.takeIf { it.isNotEmpty() } ?: invite.screenLayout).firstOrNull())
                        .put("mediaType", req.mediaType)
                    Lpfm2.pushRoomInfo(room)
                }
            }
        }
        // status 1 mutes the seat's mic.
        on("updateAudioStatus") { call ->
            val req = call.decode(Lpfm2ClientInterconnect.UpdateAudioStatusReq())
            Lpfm2.answer(Lpfm2ClientInterconnect.UpdateAudioStatusResp()) { seat(call, req.topSid, req.uid) { it.put("audioStatus", req.status) } }
        }
        on("updateMediaType") { call ->
            val req = call.decode(Lpfm2ClientInterconnect.UpdateMediaTypeReq())
            Lpfm2.answer(Lpfm2ClientInterconnect.UpdateMediaTypeResp()) { seat(call, req.topSid, req.targetUid) { it.put("mediaType", req.type) } }
        }
    }

    /** Changes the seat of [target] (the caller when 0), which the caller may change, and pushes the room. */
    private fun seat(call: Server.Call, sid: Long, target: Long, change: (JSONObject) -> Unit) {
        val uid = call.loggedIn()
        val room = Lpfm2.room(sid)
        val whose = if (target != 0L) target else uid
        if (whose != uid) Lpfm2.requireManager(room, uid)
        change(Lpfm2.seatOf(room, whose) ?: throw Lpfm2.Refused(Server.NOT_FOUND, "$whose has no seat"))
        Lpfm2.pushRoomInfo(room)
    }
}

object Lpfm2StreamManageService : Server.Service("lpfm2StreamManageSimply") {
    init {
        // A seated user's stream: named by channel, user and type, sending what the seat sends.
        on("getStreamConfig") { call ->
            val uid = call.loggedIn()
            val req = call.decode(Lpfm2ClientStreammanageSimply.GetStreamConfigReq())
            Lpfm2.answer(Lpfm2ClientStreammanageSimply.GetStreamConfigResp()) { resp ->
                val seat = Lpfm2.seatOf(Lpfm2.room(req.sessionId), uid) ?: throw Lpfm2.Refused(Lpfm2.NOT_IN_CHANNEL, "$uid has no seat")
                resp.streamName = "${req.sessionId}_${uid}_${req.type}"
                resp.mediaType = seat.optInt("mediaType")
            }
        }
    }
}

object Lpfm2LiveRoomService : Server.Service("lpfm2LiveRoom") {
    init {
        on("getLiveRoomInfo") { call ->
            val req = call.decode(Lpfm2ClientLiveroom.GetLiveRoomInfoReq())
            Lpfm2.answer(Lpfm2ClientLiveroom.GetLiveRoomInfoResp()) { it.info = Lpfm2.roomInfo(Lpfm2.room(req.sid)) }
        }
    }
}
